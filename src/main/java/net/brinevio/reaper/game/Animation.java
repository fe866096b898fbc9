package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.Buffers;
import mojo.DataReader;
import mojo.FigurePart;

/**
 * Plays a frame range of a {@link FigurePart}, forward or in reverse, for a
 * number of cycles.
 */
public final class Animation extends Widget2
{
    private static BaseEntry POOL = new Animation();

    /** The figure part currently being played. */
    private FigurePart frame;

    /** Elapsed step counter. */
    private int index;

    /** Direction XOR mask: {@code 0} for forward, {@code -1} for reverse. */
    private int reverse;

    /** Frame id the range starts from; one past the highest id when reversed. */
    private int first;

    /** Last step that still plays; {@code Integer.MAX_VALUE} for no limit. */
    private int last;

    /** The frame id currently shown. */
    private int current;

    /** Number of frames in the range. */
    private int length = 1;

    /**
     * Reads a frame part id and an optional current frame id from
     * {@code reader}.
     */
    @Override
    public void readFields(DataReader reader)
    {
        super.readFields(reader);
        // The frame part id comes first, then a bit saying whether a current frame id follows.
        frame = FigurePart.getSection(reader.readShort());
        if (reader.readBit())
        {
            current = reader.readShort();
        }
    }

    /** True if the held figure part has the given id. */
    public boolean isFrame(int id)
    {
        return frame.id == id;
    }

    /** Returns the figure part being played. */
    public FigurePart applyState()
    {
        return this.frame;
    }

    /**
     * Replaces the held frame entirely. Does not restart playback — call
     * {@link #restart()} or one of the {@code play*} variants after this if
     * needed.
     */
    public void setFrame(FigurePart part)
    {
        this.frame = part;
    }

    /** Replaces the held frame by raw id. Shortcut for
     *  {@code setFrame(FigurePart.getSection(id))}. */
    public void setFrameId(int id)
    {
        frame = FigurePart.getSection(id);
    }

    /**
     * Plays the part's own range with its own cycle count.
     */
    public void restart()
    {
        // The part's z offset serves as the cycle count.
        setRange(frame.getOffsetX(), frame.getOffsetY(), frame.getOffsetZ(), false);
    }

    /**
     * Plays the part's range for {@code loops} cycles; zero or less plays
     * without limit.
     */
    public void restartFrom(int loops)
    {
        setRange(frame.getOffsetX(), frame.getOffsetY(), loops, false);
    }

    /**
     * Plays the part's range without limit, optionally in reverse.
     *
     * @param step  unused
     * @param reversed  when {@code true}, plays backwards from last
     */
    public void restartWithFlag(int step, boolean reversed)
    {
        setRange(frame.getOffsetX(), frame.getOffsetY(), 0, reversed);
    }

    /**
     * Switches to a new part and plays it for {@code loops} cycles.
     */
    public void playFrame(int id, int loops)
    {
        frame = FigurePart.getSection(id);
        restartFrom(loops);
    }

    /**
     * Configures the playback range.
     *
     * @param low  lowest frame id
     * @param high highest frame id
     * @param last number of cycles to play; zero or less for no limit
     * @param reversed reverses iteration direction
     */
    public void setRange(int low, int high, int last, boolean reversed)
    {
        int len = high - low + 1;
        // Example: low 3, high 5 and 2 loops give len 3 and last 5, so steps 1 to 5 continue and
        // step 6 returns false.
        int total = last > 0 ? ((last * len) - 1) : Integer.MAX_VALUE;
        this.first = low;
        this.last = total;
        this.length = len;
        this.reverse = 0;
        if (reversed)
        {
            this.reverse = -1;
            // With reverse -1, n ^ -1 equals -n - 1, so first plus that counts down from high.
            // With high 5, n 0 gives 5 and n 2 gives 3.
            this.first = high + 1;
        }
        this.index = 0;
        // Step 0 shows low, or high when reversed (first + (0 ^ -1)).
        this.current = this.first + this.reverse;
    }

    /** Switches to a random frame from the given pool and plays it once. */
    public void playRandom(short[] pool)
    {
        frame = FigurePart.getSection(pool[MathUtil.randomUpTo(pool.length - 1)]);
        restartFrom(1);
    }

    /** Marks playback as finished. */
    public void finish()
    {
        // index 1 past last 0 makes isActive false, and advance then stays on a single frame.
        index = 1;
        last = 0;
        length = 1;
    }

    /** True while playback has not passed its last step. */
    public boolean isActive()
    {
        return index <= last;
    }

    /** Steps left before playback passes its last step. */
    public int remaining()
    {
        return last - index;
    }

    /**
     * Returns the number of frames in the active range.
     */
    public int getFrameCount()
    {
        return length;
    }

    /**
     * Advances to the next frame in the range.
     *
     * @return {@code true} if playback continues; {@code false} at the end of
     *         the configured span
     */
    public boolean advance()
    {
        index++;
        // Clamping to last holds the final frame once playback ends instead of wrapping round.
        int min = Math.min(index, last);
        // Forward with low 3 and length 3, steps 1, 2 and 3 show frames 4, 5 and 3.
        current = first + ((min % length) ^ reverse);
        return index <= last;
    }

    /**
     * Jumps forward by {@code amount} steps.
     */
    public void advanceBy(int amount)
    {
        // Returns nothing; isActive tells whether the span has been passed.
        index += amount;
        int min = Math.min(index, last);
        current = first + ((min % length) ^ reverse);
    }

    /** Returns the current frame's bounds under this sprite's transform. */
    protected IntRect getBounds()
    {
        return frame.getTransformedBounds(current, bounds);
    }

    /** Returns the current frame's offset bounds under this sprite's transform. */
    protected IntRect getOffsetBounds()
    {
        return frame.computeFrameRect(current, bounds);
    }

    /** Fills {@code buffers} with the current frame's shape. */
    protected void fillFrame(Buffers buffers)
    {
        frame.fillFramePoints(buffers, current, bounds);
    }

    /** Draws the current frame with this sprite's own transform. */
    @Override
    public void update()
    {
        frame.applySectionTransform(current, bounds);
    }

    /** Draws the current frame at the given pixel position. */
    public void drawAt(int x, int y)
    {
        // Pixel coordinates are shifted into 16.16 for the transform.
        Affine transform = Transforms.getScratchTransform(x << 16, y << 16);
        frame.applySectionTransform(current, transform);
    }

    @Override
    public BaseEntry newInstance()
    {
        return new Animation();
    }

    @Override
    public BaseEntry copy()
    {
        return fromPool(POOL, this);
    }

    @Override
    protected void copyFrom(BaseEntry entry)
    {
        Animation other = (Animation)entry;
        frame = other.frame;
        // Playback state is zeroed and only the frame part and base fields are taken over, so a
        // restart is needed before playing.
        reverse = first = last = current = index = 0;
        length = 1;
        super.copyFrom(other);
    }
}
