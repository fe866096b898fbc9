/*
 * Holds collision outlines in 1/16-pixel units and answers overlap queries against them. getCoords
 * and getGroups hand out the arrays to fill, and count says how many groups are valid. getBounds
 * merges the group boxes into one shared Rect. The intersects tests first run cheap box checks and
 * only then exact edge-crossing and point-in-outline checks. The arrays only grow, so stale values
 * past the filled part stay in place.
 */
package mojo;

/**
 * A collision outline, filled by FigurePart.fillFramePoints in 1/16 pixel units: count groups,
 * each groups[i] = (points + 1) << 24 | start, and at coords[start] the group's bounding box
 * (min x, min y, max x, max y) followed by its closed outline.
 */
public final class Buffers {
    public int count;
    private int[] coords = new int[0];
    private int[] groups = new int[0];
    private final Rect bounds = new Rect();

    /** The coordinate array, grown to hold at least size ints. */
    public final int[] getCoords(int size) {
        if (coords.length < size) {
            // The larger array replaces the old one without copying, so fill the array only after
            // this call.
            coords = new int[size];
        }
        return coords;
    }

    public final int[] getGroups(int size) {
        if (groups.length < size) {
            groups = new int[size];
        }
        return groups;
    }

    /**
     * The box around all groups in whole pixels, as left, top, width, height (right and bottom
     * hold the size). Shared: the next call overwrites it.
     */
    public final Rect getBounds() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            // The low 24 bits of a group word give its start in coords; the top 8 bits hold points
            // + 1.
            int at = groups[i] & 0xFFFFFF;
            minX = Math.min(minX, coords[at]);
            minY = Math.min(minY, coords[at + 1]);
            maxX = Math.max(maxX, coords[at + 2]);
            maxY = Math.max(maxY, coords[at + 3]);
        }
        if (count == 0) {
            bounds.set(0, 0, 0, 0);
        } else {
            // The shift by 4 turns 1/16 pixels into whole pixels, rounding down. For example, min
            // x 35 and max x 99 give left 2 and width (99 - 35) >> 4 = 4.
            bounds.set(minX >> 4, minY >> 4, (maxX - minX) >> 4, (maxY - minY) >> 4);
        }
        return bounds;
    }

    /** True when a group's box overlaps the pixel box; edges touching count. */
    public static boolean intersects(Buffers shape, int left, int top, int right, int bottom) {
        // Scales the pixel edges to 1/16 units; only the group boxes are tested, not the outlines.
        return shape.overlapsBox(left << 4, top << 4, right << 4, bottom << 4);
    }

    /**
     * True when an outline of one overlaps an outline of the other: an edge of one crosses or
     * touches an edge of the other, or one lies inside the other. Each pair of group boxes is tested
     * first.
     */
    public static boolean intersects(Buffers one, Buffers other) {
        for (int i = 0; i < one.count; i++) {
            for (int j = 0; j < other.count; j++) {
                if (overlaps(one.coords, one.groups[i], other.coords, other.groups[j])) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean overlaps(int[] a, int groupA, int[] b, int groupB) {
        int at = groupA & 0xFFFFFF, bt = groupB & 0xFFFFFF;
        // A pair whose boxes are apart is ruled out before any edge test; boxes that touch go on
        // to the edge tests.
        if (a[at] > b[bt + 2] || a[at + 2] < b[bt] || a[at + 1] > b[bt + 3] || a[at + 3] < b[bt + 1]) {
            return false;
        }
        // after the box come points + 1 points, the last repeating the first
        int edgesA = (groupA >>> 24) - 1, edgesB = (groupB >>> 24) - 1;
        // For a triangle the top byte is 4, so edgesA is 3, and edge i runs from point i to point
        // i + 1; that is why each edge reads four ints starting at p.
        for (int i = 0; i < edgesA; i++) {
            int p = at + 4 + 2 * i;
            for (int j = 0; j < edgesB; j++) {
                int q = bt + 4 + 2 * j;
                if (crosses(a[p], a[p + 1], a[p + 2], a[p + 3], b[q], b[q + 1], b[q + 2], b[q + 3])) {
                    return true;
                }
            }
        }
        // With no crossing edges, one outline can still lie wholly inside the other, and testing
        // one vertex of each against the other catches that.
        return inside(a[at + 4], a[at + 5], b, bt, edgesB) || inside(b[bt + 4], b[bt + 5], a, at, edgesA);
    }

    /** Whether the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) share a point. */
    private static boolean crosses(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Rejects segments whose bounding boxes are apart. It also settles collinear segments,
        // where every side value is 0 and the product test alone would pass.
        if (Math.max(x1, x2) < Math.min(x3, x4) || Math.max(x3, x4) < Math.min(x1, x2)
                || Math.max(y1, y2) < Math.min(y3, y4) || Math.max(y3, y4) < Math.min(y1, y2)) {
            return false;
        }
        // The ends of each segment must lie on opposite sides of the other's line, or on it
        // (product 0), so a touch counts as sharing a point.
        return side(x1, y1, x2, y2, x3, y3) * side(x1, y1, x2, y2, x4, y4) <= 0
                && side(x3, y3, x4, y4, x1, y1) * side(x3, y3, x4, y4, x2, y2) <= 0;
    }

    /** The sign of the turn from the segment (x1, y1)-(x2, y2) to the point (x, y). */
    private static int side(int x1, int y1, int x2, int y2, int x, int y) {
        // The cross product is computed in long, because products of 1/16-pixel differences can
        // exceed int range.
        return Long.signum((long) (x2 - x1) * (y - y1) - (long) (y2 - y1) * (x - x1));
    }

    /** Whether the point lies inside the outline of edges edges at coords[start + 4] (even-odd rule). */
    private static boolean inside(int x, int y, int[] coords, int start, int edges) {
        boolean in = false;
        for (int i = 0; i < edges; i++) {
            int p = start + 4 + 2 * i;
            int x1 = coords[p], y1 = coords[p + 1], x2 = coords[p + 2], y2 = coords[p + 3];
            // Casts a ray to the right. An edge toggles the result when it straddles y (the
            // half-open test counts a vertex on the ray once) and its x at that y lies right of
            // the point. The straddle test also keeps y2 - y1 nonzero for the division.
            if ((y1 > y) != (y2 > y) && x < x1 + (long) (x2 - x1) * (y - y1) / (y2 - y1)) {
                in = !in;
            }
        }
        return in;
    }

    private boolean overlapsBox(int left, int top, int right, int bottom) {
        for (int i = 0; i < count; i++) {
            int at = groups[i] & 0xFFFFFF;
            // The comparisons are inclusive, so boxes that share only an edge still overlap.
            if (coords[at] <= right && coords[at + 2] >= left
                    && coords[at + 1] <= bottom && coords[at + 3] >= top) {
                return true;
            }
        }
        return false;
    }
}
