package net.brinevio.reaper.game;

import mojo.Buffers;

// Base class for animated game objects; bounds and collision shape come from the sprite's Animation.
public class Actor2 extends GameObject {

    protected short halfWidth;
    protected short halfHeight;

    // Y offset subtracted from targetY when this actor is aimed at
    protected int originY;

    // Aim point used by attacks targeting this actor (fixed-point)
    protected int posX;
    protected int posY;

    protected int offsetX;
    protected int offsetY;

    protected int sizeX;
    protected int sizeY;

    protected int depth;

    protected int facing;

    protected int pushX;
    protected int deltaX;
    protected int deltaY;
    protected int bodyHeight;
    protected short armorFlags;
    protected short backArmorFlags;

    // Rendering state (position, frame, transform)
    protected final Animation sprite = new Animation();

    // Reused buffer filled by createShape()
    private Buffers cachedMatrix = new Buffers();

    // Speed scale handed to spawned effects (1.0 in Q16)
    public int fixedOne()
    {
        return 65536;
    }

    // Copies the animation's bounds (Q16) into the integer bounds
    @Override
    public final void onPause() {
        // The animation bounds are Q16, so shifting right by 16 keeps only the whole-pixel part.
        // For example, 0x00058000 (5.5) becomes 5. The result is then narrowed to short.
        IntRect r = sprite.getOffsetBounds();
        boundLeft   = (short)(r.left   >> 16);
        boundTop    = (short)(r.top    >> 16);
        boundRight  = (short)(r.right  >> 16);
        boundBottom = (short)(r.bottom >> 16);
    }

    // Fills the cached buffer with the current frame's shape
    @Override
    protected final Buffers createShape() {
        // This always returns the same buffer, so the next call overwrites what an earlier caller
        // received.
        sprite.fillFrame(cachedMatrix);
        return cachedMatrix;
    }

    public boolean isSolid() {
        return false;
    }

    public int collide(int x, int y, int w, int h, int r) {
        return 0;
    }

    public void onHit(int damage) {}

    // -1 if value < bit, else +1
    public static int directionBetween(int bit, int value) {
        // (value - bit) >> 31 is -1 when the difference is negative and 0 otherwise. So value 3,
        // bit 5 gives -1 * 2 + 1 = -1, and value equal to bit gives +1.
        return ( (value - bit) >> 31) * 2 + 1;
    }

    // Only on every mask-th 32-tick step, then a random chance
    public static boolean isTimeToFire(int timerBase, int speed, int mask) {
        // timerBase >> 5 counts 32-tick steps. With mask 4, only steps 0, 4, 8 and so on get the
        // chance roll. A mask of 0 throws ArithmeticException.
        return (timerBase >> 5) % mask != 0 ? false : MathUtil.chance(speed);
    }
}
