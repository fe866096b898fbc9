package net.brinevio.reaper.game;

/**
 * A record read from level data: a base value followed by up to five optional
 * values, each present only when its bit is set in a leading 5-bit mask; any
 * omitted value stays zero.
 */
public final class EnemyStateData extends mojo.BaseEntry {

    public int level;

    public int speedScale;
    public int maxEnergy;
    public int animLength;
    public int tintScale;
    public int rotation;

    @Override
    public final void readFields(mojo.DataReader r) {
        level = r.readByte();
        // Bits 0 to 4 select offsetX, offsetY, scaleX, scaleY and angle, read in that order. For
        // example, mask 0b00101 reads offsetX and then scaleX.
        int flags = r.readBits(5);
        if ((flags & 1) != 0) {
            speedScale = r.readInt();
        }
        if ((flags & 2) != 0) {
            maxEnergy = r.readInt();
        }
        if ((flags & 4) != 0) {
            animLength = r.readInt();
        }
        if ((flags & 8) != 0) {
            tintScale = r.readInt();
        }
        if ((flags & 0x10) != 0) {
            rotation = r.readInt();
        }
    }
}
