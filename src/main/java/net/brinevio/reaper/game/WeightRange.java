package net.brinevio.reaper.game;

import mojo.DataReader;

/**
 * A piecewise-linear weight curve for one tile id over an index range, with its samples kept in a
 * pool shared with other ranges.
 */
public final class WeightRange {

    public short tileId;
    public short minIndex; // range start
    public short maxIndex; // range end

    // packed: low 24 bits = offset into shared weight pool, high 8 bits = count
    private int packedOffset;

    /**
     * Reads count samples into pool at offset and returns count so the caller can advance its
     * offset; count must fit in 8 bits and offset in 24.
     */
    public final int readFrom(DataReader reader, short[] pool, int offset) {
        tileId = (short) reader.readShort();
        minIndex = (short) reader.readByte();
        maxIndex = (short) reader.readByte();
        int count = reader.readShort();
        reader.readShorts(pool, offset, count);
        packedOffset = (count << 24) | offset;
        return count;
    }

    /**
     * Spreads the samples evenly over minIndex..maxIndex and interpolates: min 0, max 10, 3
     * samples and pos 7 give scaled 14, so samples 1 and 2 at fraction 4 of 10. Needs maxIndex
     * above minIndex.
     */
    public final int sampleAt(short[] pool, int pos) {
        int offset = packedOffset & 0xFFFFFF;
        int count = (packedOffset >> 24) & 0xFF;
        int rangeLen = maxIndex - minIndex;
        int t = MathUtil.clampToRange(pos - minIndex, 0, rangeLen);
        int scaled = t * (count - 1);
        int idx = scaled / rangeLen;
        int nextIdx = Math.min(idx + 1, count - 1);
        short a = pool[offset + idx];
        short b = pool[offset + nextIdx];
        int frac = scaled % rangeLen;
        return MathUtil.interpolate(a, b, frac, rangeLen);
    }
}
