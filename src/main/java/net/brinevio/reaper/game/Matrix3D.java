/*
 * Holds a 16.16 fixed-point 4x4 matrix in sixteen public fields and builds it up by composing
 * transforms. Each composing call first writes its own factor into the static scratch array right.
 * post then copies the fields into left, multiplies row by column with 64-bit sums and writes the
 * result back through put. translate skips the product and instead adds multiples of the bottom
 * row to the other rows. setIdentity and setFrustum overwrite every field, so either one starts a
 * new chain.
 */
package net.brinevio.reaper.game;

import java.util.Arrays;

import mojo.FixedMath;

/**
 * 4x4 transform in 16.16 fixed point, mRC = row R, column C, applied to column vectors; the
 * translation is m03, m13, m23. It starts as the identity. translate acts in world space (before
 * the current matrix); rotate, scale and translateLocal act in local space (after it).
 */
public final class Matrix3D {
    /**
     * Fields are row-major and 65536 is 1.0, so these initialisers make a new matrix the identity.
     */
    public int m00 = 65536, m01, m02, m03;
    public int m10, m11 = 65536, m12, m13;
    public int m20, m21, m22 = 65536, m23;
    public int m30, m31, m32, m33 = 65536;

    /**
     * Both scratch arrays are shared by every instance. Each operation fills them before it reads
     * them, and get and put move the sixteen fields in and out in row-major order.
     */
    private static final int[] left = new int[16];
    private static final int[] right = new int[16];

    public final void setIdentity() {
        int[] m = left;
        identity(m);
        put(m);
    }

    /** Sets the diagonal scale entries only. */
    public final void setScale(int sx, int sy, int sz) {
        m00 = sx;
        m11 = sy;
        m22 = sz;
    }

    /**
     * Perspective projection for a view volume of half width hw and half height hh at the near
     * plane, as glFrustum(-hw, hw, -hh, hh, near, far).
     */
    public final void setFrustum(int hw, int hh, int near, int far) {
        int[] m = left;
        Arrays.fill(m, 0);
        // Putting zeros first clears every entry the frustum does not set, including m33, so the
        // lines below build the whole matrix.
        put(m);
        m00 = FixedMath.div(near, hw);
        m11 = FixedMath.div(near, hh);
        m22 = -FixedMath.div(far + near, far - near);
        // The product far * near of two 16.16 values is a 32.32 value, so it is formed in long;
        // dividing by a 16.16 difference brings it back to 16.16. With near 65536 (1.0) and far
        // 6553600 (100.0) this gives 858993459200 / 6488064, which is about 132396, or 2.02.
        m23 = (int) (-2L * far * near / (far - near));
        // -1.0 in the bottom row makes the output w equal to -z, which is what the perspective
        // divide needs.
        m32 = -65536;
    }

    /** this = this * rotation about the y axis by angle (16.16 radians). */
    public final void rotate(int angle) {
        int c = FixedMath.cos(angle), s = FixedMath.sin(angle);
        int[] r = right;
        identity(r);
        // These are the y-axis rotation entries in row-major order: c at (0,0) and (2,2), s at
        // (0,2) and -s at (2,0).
        r[0] = c;
        r[2] = s;
        r[8] = -s;
        r[10] = c;
        post(r);
    }

    /** this = this * scale. */
    public final void scale(int sx, int sy, int sz) {
        int[] r = right;
        identity(r);
        r[0] = sx;
        r[5] = sy;
        r[10] = sz;
        post(r);
    }

    /** this = this * translation. */
    public final void translateLocal(int x, int y, int z) {
        int[] r = right;
        identity(r);
        r[3] = x;
        r[7] = y;
        r[11] = z;
        post(r);
    }

    /** this = translation * this. */
    public final void translate(int x, int y, int z) {
        // This adds x, y and z times the bottom row to rows 0, 1 and 2, which is translation *
        // this. For an affine matrix (bottom row 0, 0, 0, 1.0) only m03, m13 and m23 change, each
        // by x, y or z.
        m03 += FixedMath.multiply(x, m33);
        m13 += FixedMath.multiply(y, m33);
        m23 += FixedMath.multiply(z, m33);
        m00 += FixedMath.multiply(x, m30);
        m01 += FixedMath.multiply(x, m31);
        m02 += FixedMath.multiply(x, m32);
        m10 += FixedMath.multiply(y, m30);
        m11 += FixedMath.multiply(y, m31);
        m12 += FixedMath.multiply(y, m32);
        m20 += FixedMath.multiply(z, m30);
        m21 += FixedMath.multiply(z, m31);
        m22 += FixedMath.multiply(z, m32);
    }

    /** this = a * b. Either may be this. */
    public final void multiply(Matrix3D a, Matrix3D b) {
        int[] l = left, r = right;
        a.get(l);
        b.get(r);
        // The result goes into a fresh array so the scratch copies stay intact while the loop
        // still reads them; put then replaces all sixteen fields at once, which is why a or b may
        // be this.
        int[] out = new int[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                long sum = 0;
                for (int k = 0; k < 4; k++) {
                    // Each product of two 16.16 values is 32.32, and the shift by 16 returns it to
                    // 16.16. For example, 2.0 * 3.0 is 131072 * 196608, which is 3 * 2^33, and
                    // shifted by 16 that is 393216, or 6.0.
                    sum += (long) l[i * 4 + k] * r[k * 4 + j];
                }
                out[i * 4 + j] = (int) (sum >> 16);
            }
        }
        put(out);
    }

    private void post(int[] r) {
        // get overwrites left, so the factor r has to live in another array; every caller passes
        // right.
        int[] l = left;
        get(l);
        int[] out = new int[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                long sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += (long) l[i * 4 + k] * r[k * 4 + j];
                }
                out[i * 4 + j] = (int) (sum >> 16);
            }
        }
        put(out);
    }

    private static void identity(int[] m) {
        for (int i = 0; i < 16; i++) {
            // i % 5 == 0 picks indices 0, 5, 10 and 15, the diagonal of a row-major 4x4.
            m[i] = (i % 5 == 0) ? 65536 : 0;
        }
    }

    private void get(int[] m) {
        m[0] = m00; m[1] = m01; m[2] = m02; m[3] = m03;
        m[4] = m10; m[5] = m11; m[6] = m12; m[7] = m13;
        m[8] = m20; m[9] = m21; m[10] = m22; m[11] = m23;
        m[12] = m30; m[13] = m31; m[14] = m32; m[15] = m33;
    }

    private void put(int[] m) {
        m00 = m[0]; m01 = m[1]; m02 = m[2]; m03 = m[3];
        m10 = m[4]; m11 = m[5]; m12 = m[6]; m13 = m[7];
        m20 = m[8]; m21 = m[9]; m22 = m[10]; m23 = m[11];
        m30 = m[12]; m31 = m[13]; m32 = m[14]; m33 = m[15];
    }
}
