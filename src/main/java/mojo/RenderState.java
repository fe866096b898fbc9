/*
 * Holds the one BasicGraphicsState that Gfx draws through, and ends each frame by setting
 * Gfx.frameEnded. As a data entry, it stores a keyframe table read once by readFields and read
 * back by frame index.
 */
package mojo;

/**
 * Two roles. Statically it holds the render state that Gfx draws through (batch) and ends each
 * frame. As a data entry (key 3) it is a keyframe table: one int array of values per frame,
 * sampled by frame index.
 */
public final class RenderState extends BaseEntry {
    /** The one render state; the render thread flushes it after endFrame. */
    public static final BasicGraphicsState batch = new BasicGraphicsState();

    /**
     * Null until readFields runs; length and sample throw NullPointerException before then.
     */
    private int[][] frames;

    /** Marks the frame done: the next draw starts a new frame with batch.prepare(). */
    public static void endFrame() {
        Gfx.frameEnded = true;
    }

    /** s16 frame count, then each frame's values as an int array. */
    @Override
    public final void readFields(DataReader reader) {
        // The count is a signed short, so a negative value throws NegativeArraySizeException.
        frames = new int[reader.readShort()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = reader.readIntArray();
        }
    }

    /** Frame count. */
    public final int length() {
        return frames.length;
    }

    /** The values of frame i. */
    public final int[] sample(int i) {
        // The returned array is the stored one. An index outside 0..length()-1 throws
        // ArrayIndexOutOfBoundsException.
        return frames[i];
    }
}
