package net.brinevio.reaper.game;

import mojo.DataReader;

public final class Repeater extends SceneNode {

    int repeat;

    // Reads the base fields, then an optional repeat count (default 1)
    @Override
    public final void readFields(DataReader stream) {
        super.readFields(stream);
        // If the presence bit is clear, no count is stored and the repeat stays at 1.
        this.repeat = 1;
        if(stream.readBit()) {
            this.repeat = stream.readByte();
        }
    }
}
