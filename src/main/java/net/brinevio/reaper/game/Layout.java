/*
 * Base for container layouts. Subclasses measure and place children through measureChild and
 * placeChild, so margins and alignment are applied the same way in every layout. placeChild calls
 * the child's layout last, so nested containers are laid out from the top down inside bounds
 * already set.
 */
package net.brinevio.reaper.game;

import mojo.Rect;

/**
 * Sizes and places the children of a container.
 */
public abstract class Layout {
    /**
     * Holds a child's measured size while it is placed; read before the child lays out its own
     * children.
     */
    private static final Rect natural = new Rect();

    /**
     * Writes the wanted width to size.left and the height to size.top for the space offered.
     */
    public abstract void measure(Container container, Rect size, int width, int height);

    /**
     * Must give every child its bounds, normally through placeChild.
     */
    public abstract void layout(Container container);

    /**
     * The child's margins are taken from the space offered and added to its size.
     */
    protected static void measureChild(Widget child, Rect size, int width, int height) {
        final LayoutParams p = child.layoutParams;
        // marginX counts on both sides. For example, left 4, right 6 and marginX 2 take 14 from
        // the width.
        final int marginsX = p.marginLeft + p.marginRight + p.marginX * 2;
        // Only marginY applies vertically, once at the top and once at the bottom.
        final int marginsY = p.marginY * 2;
        child.measure(size, width - marginsX, height - marginsY);
        size.left += marginsX;
        size.top += marginsY;
    }

    /**
     * Places the child in the cell by its margins and alignment, then lets it lay out its own
     * content.
     */
    protected static void placeChild(Widget child, int x, int y, int width, int height) {
        final LayoutParams p = child.layoutParams;
        // The cell shrinks by the same margins measureChild added, so the measured size and the
        // placed size match.
        x += p.marginLeft + p.marginX;
        y += p.marginY;
        width -= p.marginLeft + p.marginRight + p.marginX * 2;
        height -= p.marginY * 2;

        // With both alignments 0 the child fills the cell and is never measured, which saves a
        // measure pass.
        if (p.hAlign != 0 || p.vAlign != 0) {
            final Rect size = natural;
            child.measure(size, width, height);
            // The measured size is clamped to the cell, so an aligned child never grows past its
            // cell.
            final int w = Math.min(size.left, width);
            final int h = Math.min(size.top, height);
            // hAlign 3 or 4 and vAlign 1 or 2 match no case, so that axis still fills the cell.
            switch (p.hAlign) {
            case 1:
                width = w;
                break;
            case 2:
                x += width - w;
                width = w;
                break;
            case 5:
                // Centring: with a cell width of 100 and w 40, x moves by 30 and the width becomes
                // 40.
                x += (width - w) / 2;
                width = w;
                break;
            }
            switch (p.vAlign) {
            case 3:
                height = h;
                break;
            case 4:
                y += height - h;
                height = h;
                break;
            case 5:
                y += (height - h) / 2;
                height = h;
                break;
            }
        }

        // Bounds are set before the child's own layout runs, because that layout reads them.
        child.setBounds(x, y, width, height);
        child.layout();
    }
}
