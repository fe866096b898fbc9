package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class AttackPattern extends BaseEntry {
    public int duration;
    public int kind;
    public int power;
    public int reach;

    @Override
    public void load(DataReader reader) {
        // The read order must match the data. reach and duration are optional and keep their
        // earlier value when their bit is clear.
        this.kind = reader.readShort();
        this.power = reader.readInt();
        if (reader.readBit()) {
            this.reach = reader.readInt();
        }
        if (reader.readBit()) {
            this.duration = reader.readInt();
        }
    }
}
