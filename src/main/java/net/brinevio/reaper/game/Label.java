/*
 * Text widget that measures its string with a TextMeasurer, optionally wrapping it to the offered
 * width, and draws it through a Text node positioned by alignment flags. Measurement and rendering
 * are cached separately: cachedWidth and cachedHeight answer repeated measure calls, while dirty
 * marks the Text node as stale. draw does not rebuild the node itself. When the node is dirty,
 * draw queues the label with Platform.addTask, and run() rebuilds it at the current width, so a
 * changed label shows nothing until that task has run.
 */
package net.brinevio.reaper.game;

import mojo.Platform;
import mojo.Rect;
import mojo.TextMeasurer;
import mojo.Text;

/**
 * Label widget with built-in wrapping support.
 */
public final class Label extends Widget {
    /**
     * Bits read in draw: 0x10 centres horizontally and 2 aligns right; 0x20 centres vertically and
     * 8 aligns to the bottom. With none of these set, the text sits top-left inside the padding.
     */
    private int alignment;

    private int color;

    private boolean dirty;

    private TextMeasurer font;

    private int cachedHeight;

    /**
     * Integer.MAX_VALUE marks the cache as empty, since no offered width can reach it.
     */
    private int cachedWidth;

    private String text;

    private boolean wrapEnabled;

    private int minHeight;

    private Text textLayout;

    public Label() {
        color = 0xffffffff;
        dirty = true;
    }

    public final void setText(final String text) {
        // Unchanged text keeps both the measurement cache and the built node.
        if (!Platform.equalsSafe(this.text, text)) {
            this.text = text;
            cachedWidth = Integer.MAX_VALUE;
            dirty = true;
        }
    }

    public final void setTextAndFont(final String text,
                                     final TextMeasurer font) {
        if (this.font != font) {
            this.font = font;
            // The old node came from the previous font; nulling it makes updateLayout create one
            // from the new font.
            textLayout = null;
            cachedWidth = Integer.MAX_VALUE;
            dirty = true;
        }

        setText(text);
    }

    public final void setColor(final int color) {
        this.color = color;
    }

    public final void setMinHeight(final int minHeight) {
        this.minHeight = minHeight;
    }

    public final void setAlignment(final int align) {
        this.alignment = align;
    }

    public final void setWrap(final boolean wrap) {
        if (wrapEnabled != wrap) {
            wrapEnabled = wrap;
            cachedWidth = Integer.MAX_VALUE;
            dirty = true;
        }
    }

    @Override
    public final void layout() {
        // Rebuilds the node at the width just assigned, if it is dirty.
        updateLayout(width);

        // Force resize recalc
        cachedWidth = Integer.MAX_VALUE;
    }

    @Override
    public final void measure(final Rect size, final int width, final int height) {
        // The cache is reused only when the offer is at least the cached width. After measuring
        // 120 wide, an offer of 200 returns 120 by cachedHeight, while an offer of 100 measures
        // (and wraps) again.
        if (width >= cachedWidth) {
            size.left = cachedWidth;
            size.top = cachedHeight;
        } else {
            Rect cs;
            final String input = text;
            final String wrappedText = wrapEnabled ? (font.wrap(width, input))
                : input;
            // The right and bottom of the returned rectangle are used as the text's width and
            // height.
            cs = font.layout(wrappedText);
            cachedWidth = cs.right;
            cachedHeight = cs.bottom;
            // A new measurement may change the wrapping, so the node is marked stale for the next
            // draw.
            dirty = true;

            size.left = cachedWidth;
            size.top = cachedHeight;
        }
        // minHeight raises the height on both the cached and the fresh path.
        size.top = Math.max(size.top, minHeight);
    }

    /**
     * Does work only when dirty: it creates the node on first use, sets the wrapped or plain text
     * with the alignment, and reports whether a rebuild happened.
     */
    private boolean updateLayout(final int width) {
        boolean result = false;
        if (dirty) {
            dirty = false;
            if (textLayout == null) {
                textLayout = font.createNode();
            }

            if (wrapEnabled) {
                final String wrappedText = font.wrap(width, text);
                textLayout.setText(wrappedText, alignment);
            } else {
                textLayout.setText(text, alignment);
            }

            result = true;
        }

        return result;
    }

    @Override
    public final void run() {
        updateLayout(width);
    }

    @Override
    public final void draw() {
        if (dirty) {
            // Layout is stale, rebuild it later through run()
            Platform.addTask(this);
        } else {
            final int xy = 0;
            final int x = this.x + xy;
            final int y = this.y + drawOffsetY;
            final short width = this.width;
            final short height = this.height;

            int x1;
            int y1;

            x1 = x + layoutParams.paddingLeft;
            y1 = y + layoutParams.paddingTop;

            // Fix position to match alignment
            int anchor = 0;
            if ((alignment & 0x10) != 0) {
                // When centred, x1 is the widget's midpoint and the horizontal padding is not
                // used; the anchor tells the Text node to centre on that point.
                x1 = x + (width >> 1);
                anchor = 16;
            } else if ((alignment & 2) != 0) {
                // Right alignment anchors at the inner right edge, inside paddingRight.
                x1 = (x + width) - layoutParams.paddingRight;
                anchor = 2;
            }

            if ((alignment & 0x20) != 0) {
                // Vertical centring likewise ignores padding and anchors at the midpoint of the
                // height.
                y1 = (height >> 1) + y;
                anchor |= 0x20;
            } else if ((alignment & 8) != 0) {
                y1 = (y + height) - layoutParams.paddingBottom;
                anchor |= 8;
            }

            textLayout.setColor(color);
            textLayout.draw(x1, y1, anchor);
        }
    }
}
