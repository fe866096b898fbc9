/*
 * Float 4x4 matrix whose fields mNM hold row N, column M. The diagonal starts at 1, so a new
 * instance is the identity. setOrtho fills it with an orthographic projection, toColumnMajor
 * flattens it into a column-major array, and equals and hashCode compare matrices by value.
 */
package net.brinevio.reaper.game;

// 4x4 float matrix, row-major fields, identity by default
public final class Matrix4 {

    public float m01;
    public float m02;
    public float m03;
    public float m10;
    public float m12;
    public float m13;
    public float m20;
    public float m21;
    public float m23;
    public float m30;
    public float m31;
    public float m32;

    static {
        new Matrix4();
    }

    public float m00 = 1.0f;
    public float m11 = 1.0f;
    public float m22 = 1.0f;
    public float m33 = 1.0f;

    @Override
    public final String toString() {
        return "[\n" + "[" + this.m00 + "\t" + this.m01 + "\t" + this.m02 + "\t" + this.m03 + "]\n" + "[" + this.m10 + "\t" + this.m11 + "\t" + this.m12 + "\t" + this.m13 + "]\n" + "[" + this.m20 + "\t" + this.m21 + "\t" + this.m22 + "\t" + this.m23 + "]\n" + "[" + this.m30 + "\t" + this.m31 + "\t" + this.m32 + "\t" + this.m33 + "]\n]\n";
    }

    // XOR of the folded bits of all 16 elements
    @Override
    public final int hashCode() {
        long h00 = Float.floatToIntBits(this.m00);
        long h01 = Float.floatToIntBits(this.m01);
        long h02 = Float.floatToIntBits(this.m02);
        long h03 = Float.floatToIntBits(this.m03);
        long h10 = Float.floatToIntBits(this.m10);
        long h11 = Float.floatToIntBits(this.m11);
        long h12 = Float.floatToIntBits(this.m12);
        long h13 = Float.floatToIntBits(this.m13);
        long h20 = Float.floatToIntBits(this.m20);
        long h21 = Float.floatToIntBits(this.m21);
        long h22 = Float.floatToIntBits(this.m22);
        long h23 = Float.floatToIntBits(this.m23);
        long h30 = Float.floatToIntBits(this.m30);
        long h31 = Float.floatToIntBits(this.m31);
        long h32 = Float.floatToIntBits(this.m32);
        long h33 = Float.floatToIntBits(this.m33);
        // Each float's bits are widened to long, so h >> 32 is 0 for non-negative bit patterns and
        // all ones for negative ones; terms for negative values therefore enter inverted. Because
        // the terms are combined by XOR, swapping two elements leaves the hash unchanged.
        return (int) (h00 ^ h00 >> 32) ^ (int) (h01 ^ h01 >> 32) ^ (int) (h02 ^ h02 >> 32) ^ (int) (h03 ^ h03 >> 32)
                ^ (int) (h10 ^ h10 >> 32) ^ (int) (h11 ^ h11 >> 32) ^ (int) (h12 ^ h12 >> 32) ^ (int) (h13 ^ h13 >> 32)
                ^ (int) (h20 ^ h20 >> 32) ^ (int) (h21 ^ h21 >> 32) ^ (int) (h22 ^ h22 >> 32) ^ (int) (h23 ^ h23 >> 32)
                ^ (int) (h30 ^ h30 >> 32) ^ (int) (h31 ^ h31 >> 32) ^ (int) (h32 ^ h32 >> 32) ^ (int) (h33 ^ h33 >> 32);
    }

    // Compares all 16 matrix elements for exact value match
    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        if(obj != null && obj instanceof Matrix4) {
            Matrix4 other = (Matrix4)obj;
            // Uses float == element by element, with no tolerance.
            boolean same = other != null && this.m00 == other.m00 && this.m01 == other.m01 && this.m02 == other.m02 && this.m03 == other.m03 && this.m10 == other.m10 && this.m11 == other.m11 && this.m12 == other.m12 && this.m13 == other.m13 && this.m20 == other.m20 && this.m21 == other.m21 && this.m22 == other.m22 && this.m23 == other.m23 && this.m30 == other.m30 && this.m31 == other.m31 && this.m32 == other.m32 && this.m33 == other.m33;
            if(same) {
                result = true;
            }
        }

        return result;
    }

    // Exports the matrix to a float array in column-major order:
    // [m00, m10, m20, m30, m01, m11, ...]
    public final void toColumnMajor(float[] out) {
        out[0] = this.m00;
        out[1] = this.m10;
        out[2] = this.m20;
        out[3] = this.m30;
        out[4] = this.m01;
        out[5] = this.m11;
        out[6] = this.m21;
        out[7] = this.m31;
        out[8] = this.m02;
        out[9] = this.m12;
        out[10] = this.m22;
        out[11] = this.m32;
        // Row 0 column 3 holds the translation term written by setOrtho, so translations land in
        // out[12] to out[14].
        out[12] = this.m03;
        out[13] = this.m13;
        out[14] = this.m23;
        out[15] = this.m33;
    }

    // Sets an orthographic projection; throws if any range is empty
    public final void setOrtho(float left, float right, float bottom, float top, float near, float far) {
        float width = right - left;
        float height = top - bottom;
        float depth = far - near;
        // A zero width, height or depth would divide by zero. It is rejected before any field is
        // written, so the matrix keeps its previous values.
        if(width != 0.0F && height != 0.0F && depth != 0.0F) {
            this.m00 = 2.0F / width;
            this.m01 = 0.0F;
            this.m02 = 0.0F;
            // Maps left to -1 and right to +1. For left 0 and right 800, m00 is 0.0025 and m03 is
            // -1, so x 800 gives 2 - 1 = 1.
            this.m03 = -(right + left) / width;
            this.m10 = 0.0F;
            this.m11 = 2.0F / height;
            this.m12 = 0.0F;
            this.m13 = -(top + bottom) / height;
            this.m20 = 0.0F;
            this.m21 = 0.0F;
            // Depth is negated: z = -near maps to -1 and z = -far to +1. For example, near 0 and
            // far 1 give m22 -2 and m23 -1.
            this.m22 = -2.0F / depth;
            this.m23 = -(far + near) / depth;
            this.m30 = 0.0F;
            this.m31 = 0.0F;
            this.m32 = 0.0F;
            this.m33 = 1.0F;
        } else {
            throw new IllegalArgumentException();
        }
    }
}
