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
            int at = groups[i] & 0xFFFFFF;
            minX = Math.min(minX, coords[at]);
            minY = Math.min(minY, coords[at + 1]);
            maxX = Math.max(maxX, coords[at + 2]);
            maxY = Math.max(maxY, coords[at + 3]);
        }
        if (count == 0) {
            bounds.set(0, 0, 0, 0);
        } else {
            bounds.set(minX >> 4, minY >> 4, (maxX - minX) >> 4, (maxY - minY) >> 4);
        }
        return bounds;
    }

    /** True when a group's box overlaps the pixel box; edges touching count. */
    public static boolean intersects(Buffers shape, int left, int top, int right, int bottom) {
        return shape.overlapsBox(left << 4, top << 4, right << 4, bottom << 4);
    }

    /** True when a group of one overlaps a group of the other. */
    public static boolean intersects(Buffers one, Buffers other) {
        for (int i = 0; i < other.count; i++) {
            int at = other.groups[i] & 0xFFFFFF;
            int[] c = other.coords;
            if (one.overlapsBox(c[at], c[at + 1], c[at + 2], c[at + 3])) {
                return true;
            }
        }
        return false;
    }

    private boolean overlapsBox(int left, int top, int right, int bottom) {
        for (int i = 0; i < count; i++) {
            int at = groups[i] & 0xFFFFFF;
            if (coords[at] <= right && coords[at + 2] >= left
                    && coords[at + 1] <= bottom && coords[at + 3] >= top) {
                return true;
            }
        }
        return false;
    }
}
