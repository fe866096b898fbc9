/*
 * Builds single-group Buffers by hand and checks Buffers.intersects on pairs whose bounding boxes
 * overlap, so only the outline test can tell them apart.
 */
package mojo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exact collision test behind SpatialGrid's box test: outlines as FigurePart.fillFramePoints writes them. */
public class BuffersTest {
    /** One group: its box, then the outline closed by its first point again. */
    private static Buffers shape(int... xy) {
        Buffers shape = new Buffers();
        // Four box slots, the points, then two more for the closing point: a triangle's 6 values
        // need 12.
        int[] coords = shape.getCoords(xy.length + 6);
        coords[0] = coords[1] = Integer.MAX_VALUE;
        coords[2] = coords[3] = Integer.MIN_VALUE;
        for (int i = 0; i < xy.length + 2; i++) {
            int v = xy[i % xy.length];
            coords[4 + i] = v;
            // i % 2 sends even slots to x and odd slots to y, so the box ends as min x, min y, max
            // x, max y.
            coords[i % 2] = Math.min(coords[i % 2], v);
            coords[2 + i % 2] = Math.max(coords[2 + i % 2], v);
        }
        // The point count, closing point included, is shifted up by 24: a triangle gives 4 << 24.
        shape.getGroups(1)[0] = xy.length / 2 + 1 << 24;
        shape.count = 1;
        return shape;
    }

    @Test
    public void outlinesDecideWhereBoxesOverlap() {
        // The triangle covers x + y ≤ 100. The first probe's corners all have x + y ≥ 160, though
        // its box, 60..100, lies inside the triangle's box, 0..100.
        Buffers triangle = shape(0, 0, 100, 0, 0, 100);
        // boxes overlap, but the corner stays beyond the hypotenuse
        assertFalse(Buffers.intersects(triangle, shape(100, 100, 100, 60, 60, 100)));
        // edges cross
        assertTrue(Buffers.intersects(triangle, shape(40, 40, 120, 40, 120, 120, 40, 120)));
        // one lies inside the other, either way round
        assertTrue(Buffers.intersects(triangle, shape(10, 10, 20, 10, 20, 20, 10, 20)));
        assertTrue(Buffers.intersects(shape(10, 10, 20, 10, 20, 20, 10, 20), triangle));
    }
}
