/*
 * Affine 2D transform with six public floats. The setters change the linear part (a, b, d, e) or
 * the translation (c, f) separately. multiply composes two transforms.
 */
package net.brinevio.reaper.game;

/**
 * 2D float transform: x' = a*x + b*y + c, y' = d*x + e*y + f. It starts as the identity.
 */
public final class Matrix {
    public float a = 1f;
    public float b;
    public float c;
    public float d;
    public float e = 1f;
    public float f;

    /** Sets only the translation; the scale and rotation stay. */
    public final void setTranslation(float x, float y) {
        // Only c and f change, so a scale or rotation set earlier still applies.
        c = x;
        f = y;
    }

    public final void setScale(float scale) {
        setScale(scale, scale);
    }

    /** Sets the scale and clears the rotation; the translation stays. */
    public final void setScale(float scaleX, float scaleY) {
        a = scaleX;
        b = 0f;
        d = 0f;
        e = scaleY;
    }

    /** Rotation given by its cosine and sine, then scale; the translation stays. */
    public final void setRotationScale(float cos, float sin, float scaleX, float scaleY) {
        a = cos * scaleX;
        // A 90° turn (cos 0, sin 1) at scale 1 maps (1,0) to (0,1): x' = 0 and y' = 1.
        b = -sin * scaleY;
        d = sin * scaleX;
        e = cos * scaleY;
    }

    /** this = m1 * m2, so m2 applies first. Either may be this. */
    public final void multiply(Matrix m1, Matrix m2) {
        // All six results go into locals before any field is written, so m1 or m2 may be this
        // without reading half-updated values.
        float na = m1.a * m2.a + m1.b * m2.d;
        float nb = m1.a * m2.b + m1.b * m2.e;
        // m1 rotates and scales m2's translation before adding its own, which is why m2 applies
        // first.
        float nc = m1.a * m2.c + m1.b * m2.f + m1.c;
        float nd = m1.d * m2.a + m1.e * m2.d;
        float ne = m1.d * m2.b + m1.e * m2.e;
        float nf = m1.d * m2.c + m1.e * m2.f + m1.f;
        a = na;
        b = nb;
        c = nc;
        d = nd;
        e = ne;
        f = nf;
    }
}
