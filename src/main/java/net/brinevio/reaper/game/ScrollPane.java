/*
 * Vertical scrolling container. By default its children are laid out in a gap-free column over
 * their full content height, and the pane shows a window into that column offset by scrollY. Every
 * touch lands on the pane, because widgetAt returns it, and the pane forwards a press to the
 * focusable child under the point in content coordinates. Once the finger moves more than 6
 * pixels, the pane cancels that press and drags instead. The last drag step becomes momentum,
 * which draw applies and decays frame by frame while clipping to the pane and drawing only
 * children that overlap the visible window.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.GameScreen;
import mojo.Rect;

/**
 * Scrolling container which displays vertical scroll bar.
 */
public final class ScrollPane extends Container {
    /**
     * One layout instance shared by every pane; orientation 2 makes it a vertical column with no
     * gap.
     */
    private static final BoxLayout defaultLayout =
        new BoxLayout(0, 2);

    private int contentHeight;

    /**
     * The last move's delta times 32768, read back with >> 16, so it amounts to half the delta in
     * pixels.
     */
    private int dragOffset;

    private boolean dragging;

    /**
     * Set at the press and advanced only while dragging, so the 6-pixel threshold measures total
     * movement since the press.
     */
    private int lastY;

    private Widget pressedChild;

    /**
     * Visible window in content coordinates, with right and bottom holding the width and height
     * rather than edges.
     */
    private Rect bounds;

    private int scrollMomentum;

    private int scrollY;

    public ScrollPane() {
        setFocusable(true);

        setLayout(defaultLayout);
        setLayoutParams(LayoutParams.FILL);

        bounds = new Rect();
    }

    @Override
    public final int getContentHeight() {
        return contentHeight;
    }

    @Override
    public final void touchDown(final int x, final int y) {
        scrollMomentum = 0;
        dragOffset = 0;
        lastY = y;
        dragging = false;
        pressedChild = null;

        // Converts the screen y into content coordinates by adding the scroll offset.
        final int scrolledY = y + scrollY;

        // super is needed because this class's widgetAt returns the pane itself.
        Widget child =
            super.widgetAt(x, scrolledY);

        if (child != null) {
            // Walk up to the nearest focusable ancestor
            while (!child.isFocusable()) {
                child = child.getParent();
            }

            // A hit that climbs up to the pane itself means no child is pressed.
            if (child == this) {
                child = null;
            }
        }

        pressedChild = child;

        if (pressedChild != null) {
            pressedChild.touchDown(x, scrolledY);
        }
    }

    @Override
    public final void touchMove(final int x, final int y) {
        final int maxScroll = Math.max(0, contentHeight - height);
        final int delta = y - lastY;
        dragOffset = 32768 * delta;

        if (!dragging && Math.abs(delta) > 6) {
            dragging = true;

            if (pressedChild != null) {
                // The child gets -1,-1 rather than the finger position when its press is
                // cancelled.
                pressedChild.touchUp(-1, -1);
                pressedChild = null;
            }
        }

        if (dragging) {
            // Moving the finger down (positive delta) lowers scrollY, which is kept within
            // 0..contentHeight-height and stays 0 when the content fits.
            scrollY = MathUtil.clampToRange(scrollY - delta, 0, maxScroll);
            lastY = y;
        }
    }

    @Override
    public final void touchUp(final int x, final int y) {
        if (pressedChild != null) {
            pressedChild.touchUp(x, scrollY + y);
        }

        if (dragging) {
            // A release without a drag leaves momentum at the 0 set in touchDown.
            scrollMomentum = dragOffset;
        }
    }

    @Override
    public final Widget widgetAt(final int x, final int y) {
        return this;
    }

    @Override
    public final void measure(final Rect size, final int maxWidth,
                              final int maxHeight) {
        // Temporarily, be generous, even when filling
        super.measure(size, maxWidth, Integer.MAX_VALUE);

        // Now we know how high our content area is
        contentHeight = size.top;

        // Return something small
        size.left = Math.min(size.left, maxWidth);
        // The reported size is clamped to the offer, while contentHeight keeps the unclamped
        // height of the children.
        size.top = Math.min(size.top, maxHeight);
    }

    @Override
    public final void layout() {
        // height is set to the content height only while the layout runs, so children spread over
        // the whole content rather than the visible part; it is restored afterwards.
        final short maxHeight = height;
        height = (short) contentHeight;

        getLayout().layout(this);

        height = maxHeight;
    }

    @Override
    public final void draw() {
        final int maxScroll = Math.max(0, contentHeight - height);
        // Example: a last move of 20 pixels gives momentum 655360, which scrolls 10 pixels back
        // this frame.
        scrollY = MathUtil.clampToRange(scrollY - (scrollMomentum >> 16), 0, maxScroll);

        // Momentum shrinks by 32768 per frame toward zero without overshooting, so 655360 runs out
        // after 20 frames.
        scrollMomentum += MathUtil.clampToRange(-scrollMomentum, -32768, 32768);

        bounds.left = x;
        bounds.top = y + scrollY;
        bounds.right = width;
        bounds.bottom = height;

        // The clip spans the whole screen width but only the pane's rows.
        Drawing.setClip(0, y, GameScreen.screenWidth, height);

        // Children are drawn shifted up by scrollY; the shift is undone after the loop.
        drawOffsetY -= scrollY;
        final int count = getChildCount();

        for (int i = 0; i < count; ++i) {
            final Widget child = getChild(i);

            if (!child.visible) {
                continue;
            }

            // Draw only children overlapping the visible area
            final Rect childBounds = child.getBounds();
            // Both rectangles hold x, y, width and height, so this is an overlap test between the
            // child and the visible window.
            if (childBounds == bounds
                || childBounds.left < bounds.left + bounds.right
                && childBounds.top < bounds.top + bounds.bottom
                && childBounds.left + childBounds.right > bounds.left
                && childBounds.top + childBounds.bottom > bounds.top) {
                child.draw();
            }
        }

        drawOffsetY += scrollY;

        Drawing.resetClip();
    }
}
