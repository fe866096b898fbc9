package net.brinevio.reaper.game;

import mojo.TextBuffer;

public final class Transforms {
    // String buffer for text formatting
    public static final TextBuffer cache = new TextBuffer(64);

    // Temporary transforms to avoid allocation
    public static final Affine scratch      = new Affine();
    /**
     * These transforms are shared by all callers. A method that uses one can overwrite a value its
     * caller is still holding.
     */
    public static final Affine scratchTwo = new Affine();

    static {
        new Affine();
    }

    public static final Affine scratchThree = new Affine();

    // Returns the shared scratch transform set to a translation
    public static Affine getScratchTransform(int x, int y) {
        // Every call returns this same object, so the translation set by the previous call is
        // lost.
        scratch.setTranslation(x, y);
        return scratch;
    }

    // True if (x, y) lies in [0, backgroundColor) x [0, y2)
    public static boolean inRange(int x, int y, int borderTransparent, int x2, int backgroundColor, int y2) {
        return x >= 0 && x < backgroundColor + 0
                && y >= 0 && y < y2 + 0;
    }
}
