/*
 * Places every child on the same rectangle, the container's area minus its padding, so children
 * overlap rather than stack. A child whose layoutParams is the EXCLUDED instance is skipped and
 * keeps its current position and size. measure reports the full width and height offered, without
 * looking at the children.
 */
package net.brinevio.reaper.game;

import mojo.Rect;

/**
 * Puts widget just at the designated location meanwhile keeping the padding
 * requested.
 */
public final class PaddedLayout extends Layout {
    @Override
    public final void measure(final Container container, final Rect size,
                              final int width, final int height) {
        size.left = width;
        size.top = height;
    }

    @Override
    public final void layout(final Container container) {
        final LayoutParams padding = container.layoutParams;
        final int x = container.x + padding.paddingLeft;
        final int y = container.y + padding.paddingTop;
        final int width = container.width - padding.paddingLeft - padding.paddingRight;
        final int height = container.height - padding.paddingTop - padding.paddingBottom;

        final int widgetCount = container.getChildCount();

        for (int i = 0; i < widgetCount; ++i) {
            final Widget widget = container.getChild(i);
            // This is an identity comparison, so only the shared EXCLUDED object causes a skip.
            if (widget.layoutParams == LayoutParams.EXCLUDED) {
                continue;
            }

            placeChild(widget, x, y, width, height);
        }
    }
}
