package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

// Data entry with a referenced scene
public class SceneNode extends BaseEntry {

    byte flags;
    protected Widget2 scene;

    @Override
    public void readFields(DataReader stream) {
        // Subclasses call this before reading their own fields, so the scene reference precedes
        // them.
        this.scene = (Widget2) stream.readObjectRef();
    }

    public final Widget2 getScene() {
        return this.scene;
    }

    // Releases the scene, then this entry
    @Override
    public final void release() {
        // A null scene is allowed. The scene is released before this entry.
        if(this.scene != null) {
            this.scene.release();
        }
        super.release();
    }
}
