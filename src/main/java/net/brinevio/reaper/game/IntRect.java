/*
 * Mutable integer rectangle used for bounds. setFromTransform maps a box through an Affine's a,b,c
 * and d,e,f terms with FixedMath.multiply and keeps the axis-aligned result. overlaps tests
 * intersection against raw edges.
 */
package net.brinevio.reaper.game;

import mojo.FixedMath;

// Integer-coordinate rectangle (left, top, right, bottom)
public final class IntRect {

    public int left;
    public int top;

    public int right;
    public int bottom;

    @Override
    public final String toString() {
        return "<Box " + this.left + "," + this.top + "," + this.right + "," + this.bottom + ">";
    }

    // Set rectangle left, top, right, bottom.
    public final void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    // Sets this to the axis-aligned bounds of the given box after transforming it
    public final void setFromTransform(Affine transform, int x1, int y1, int x2, int y2) {
        int ma = transform.a;
        int mb = transform.b;
        int tx = transform.c;
        int mc = transform.d;
        int md = transform.e;
        int ty = transform.f;
        // Integer division truncates, so an odd span loses a unit: x1=0 and x2=5 give center 2 and
        // half width 2.
        int centerX = (x1 + x2) / 2;
        int centerY = (y1 + y2) / 2;
        int halfW = (x2 - x1) / 2;
        int halfH = (y2 - y1) / 2;
        int worldX = tx + (FixedMath.multiply(ma, centerX) + FixedMath.multiply(mb, centerY));
        int worldY = ty + (FixedMath.multiply(mc, centerX) + FixedMath.multiply(md, centerY));
        // Each extent adds the absolute contributions of both half-sizes, which bounds the box
        // under rotation. Under a quarter turn a and e vanish, so extentX comes from halfH and
        // width and height swap.
        int extentX = FixedMath.abs(FixedMath.multiply(ma, halfW)) + FixedMath.abs(FixedMath.multiply(mb, halfH));
        int extentY = FixedMath.abs(FixedMath.multiply(mc, halfW)) + FixedMath.abs(FixedMath.multiply(md, halfH));
        this.left = worldX - extentX;
        this.top = worldY - extentY;
        this.right = worldX + extentX;
        this.bottom = worldY + extentY;
    }

    // Returns true if this rectangle overlaps the given one
    public final boolean overlaps(int left, int top, int right, int bottom) {
        // The comparisons are inclusive, so rectangles that only share an edge (right 10, left 10)
        // count as overlapping.
        return this.left <= right && this.right >= left && this.top <= bottom && this.bottom >= top;
    }
}
