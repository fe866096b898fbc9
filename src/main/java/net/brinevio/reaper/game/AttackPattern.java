/*
 * A data entry that reads a frame count and a power value, then an optional scale and an optional
 * offset.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class AttackPattern extends BaseEntry {
    public int offset;
    public int frames;
    public int power;
    public int scale;

    @Override
    public void readFields(DataReader reader) {
        this.frames = reader.readShort();
        this.power = reader.readInt();
        // Each optional field is read only when its flag bit is set; otherwise the field keeps the
        // value it already held.
        if (reader.readBit()) {
            this.scale = reader.readInt();
        }
        if (reader.readBit()) {
            this.offset = reader.readInt();
        }
    }
}
