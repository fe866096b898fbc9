/*
 * Widget that draws a background image at another widget's position, only while that widget is
 * visible. It measures as the image size. Hit tests never return it, so touches reach the content
 * or whatever lies under it.
 */
package net.brinevio.reaper.game;

import mojo.Image;
import mojo.Rect;

/**
 * An image drawn at one content widget's place while the content is visible; the content itself is
 * drawn by its own parent. Its size is the image size; touches go to the content itself.
 */
public final class ImagePanel extends Widget {
    private Widget content;
    private Image background;
    private int anchor;

    /**
     * The panel takes the id, and the image is drawn at the content's top-left with the given anchor.
     */
    public final void setContent(Widget content, int anchor, int id, Image background) {
        // content, background and anchor must all be set before measure or draw, which use them
        // with no null checks.
        this.content = content;
        setId(id);
        this.anchor = anchor;
        this.background = background;
    }

    @Override
    public final void measure(Rect size, int width, int height) {
        size.left = background.getWidth();
        size.top = background.getHeight();
    }

    @Override
    public final void draw() {
        if (content.isVisible()) {
            // Draws at the content's x and y, not this panel's own bounds, so the image follows
            // the content wherever its layout puts it.
            background.draw(content.x, content.y + drawOffsetY, anchor);
        }
    }

    @Override
    public final Widget widgetAt(int x, int y) {
        // Never a hit target, not even for points inside its own bounds.
        return null;
    }
}
