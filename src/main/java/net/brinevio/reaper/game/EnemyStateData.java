package net.brinevio.reaper.game;

/**
 * A record read from level data: a base value followed by up to five optional
 * values, each present only when its bit is set in a leading 5-bit mask; any
 * omitted value stays zero.
 */
public final class EnemyStateData extends mojo.BaseEntry {

    public int baseValue;

    public int offsetX;
    public int offsetY;
    public int scaleX;
    public int scaleY;
    public int angle;

    @Override
    public final void readFrom(mojo.DataReader r) {
        baseValue = r.readByte();
        // Bits 0 to 4 select offsetX, offsetY, scaleX, scaleY and angle, read in that order. For
        // example, mask 0b00101 reads offsetX and then scaleX.
        int flags = r.readBits(5);
        if ((flags & 1) != 0) {
            offsetX = r.readInt();
        }
        if ((flags & 2) != 0) {
            offsetY = r.readInt();
        }
        if ((flags & 4) != 0) {
            scaleX = r.readInt();
        }
        if ((flags & 8) != 0) {
            scaleY = r.readInt();
        }
        if ((flags & 0x10) != 0) {
            angle = r.readInt();
        }
    }
}
