package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.Rect;

/**
 * Horizontal separator.
 */
public final class Separator extends Widget {
    private int color;

    private int maxWidth;

    private int rowCount;

    /**
     * Defaults to a single row with no width cap, and the colour -1.
     */
    public Separator() {
        rowCount = 1;
        color = -1;
        maxWidth = Integer.MAX_VALUE;
    }

    public final void setColor(final int color) {
        this.color = color;
    }

    /**
     * Takes the offered width, capped at maxWidth. The height is rowCount pixels.
     */
    @Override
    public final void measure(final Rect size, final int maxWidth,
                              final int maxHeight) {
        size.left = Math.min(maxWidth, this.maxWidth);
        size.top = rowCount;
    }

    @Override
    public final void draw() {
        final int x = this.x;
        final int y = this.y;
        final int width = this.width;
        final int height = this.height;

        // One row draws a line shifted by drawOffsetY. Thicker separators fill a rectangle
        // rowCount tall, with the same color used in both cases.
        if (rowCount == 1) {
            final int x1 = x + width;
            final int xOffset = 0;

            Drawing.drawLine(color, x + xOffset, y + drawOffsetY, x1 + xOffset, y
                + drawOffsetY);
        } else {
            Drawing.drawBox(color, x, y, width, rowCount);
        }
    }
}
