/*
 * 16.16 fixed-point 2D affine transform; 65536 is 1.0. The setters change separate parts:
 * setTranslation changes only c and f, while setScale and setTransform change only a, b, d and e,
 * so translation and rotation-scale can be set in either order.
 */
package net.brinevio.reaper.game;

import mojo.FixedMath;

/**
 * 2D transform in 16.16 fixed point: x' = a*x + b*y + c, y' = d*x + e*y + f. It starts as the
 * identity.
 */
public final class Affine {
    /**
     * Fields a and e start at 1.0, so a new instance is already the identity.
     */
    public int a = 65536;
    public int b;
    public int c;
    public int d;
    public int e = 65536;
    public int f;

    public final void setIdentity() {
        a = 65536;
        b = 0;
        c = 0;
        d = 0;
        e = 65536;
        f = 0;
    }

    /** Sets only the translation; the scale and rotation stay. */
    public final void setTranslation(int x, int y) {
        c = x;
        f = y;
    }

    public final void setScale(int scale) {
        setScale(scale, scale);
    }

    /** Sets the scale and clears the rotation; the translation stays. */
    public final void setScale(int scaleX, int scaleY) {
        a = scaleX;
        b = 0;
        d = 0;
        e = scaleY;
    }

    /** rot is in 16.16 radians. The translation stays. */
    public final void setRotationScale(int rot, int scaleX, int scaleY) {
        // Cosine and sine come from FixedMath in 16.16 and are combined by setTransform.
        setTransform(FixedMath.cos(rot), FixedMath.sin(rot), scaleX, scaleY);
    }

    /** Rotation given by its cosine and sine, then scale; the translation stays. */
    public final void setTransform(int cos, int sin, int scaleX, int scaleY) {
        // Rotation times a diagonal scale: [cos -sin; sin cos] times diag(scaleX, scaleY). With
        // rot 0, cos is 65536 and sin is 0, so a = scaleX, e = scaleY and b = d = 0.
        a = FixedMath.multiply(cos, scaleX);
        b = -FixedMath.multiply(sin, scaleY);
        d = FixedMath.multiply(sin, scaleX);
        e = FixedMath.multiply(cos, scaleY);
    }
}
