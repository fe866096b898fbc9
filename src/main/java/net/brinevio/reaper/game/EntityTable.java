/*
 * Reads a name string and discards it, then a short count, then that many object references stored
 * as SceneNode entries.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;

public final class EntityTable extends GameObject {

    public SceneNode[] entries;

    @Override
    public final void readFields(DataReader in) {
        in.readAscii();
        int count = in.readShort();
        this.entries = new SceneNode[count];

        for (int i = 0; i < count; ++i) {
            this.entries[i] = (SceneNode) in.readObjectRef();
        }
    }
}
