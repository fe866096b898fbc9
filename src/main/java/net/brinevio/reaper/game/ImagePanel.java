package net.brinevio.reaper.game;

import mojo.Image;
import mojo.Rect;

/**
 * A background image drawn under one content widget, at the content's place. Its size is the image
 * size; touches go to the content itself.
 */
public final class ImagePanel extends Widget {
    private Widget content;
    private Image background;
    private int anchor;

    /**
     * The panel takes the id, and the image is drawn at the content's top-left with the given anchor.
     */
    public final void setContent(Widget content, int anchor, int id, Image background) {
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
        background.draw(content.x, content.y + drawOffsetY, anchor);
        content.draw();
    }

    @Override
    public final Widget widgetAt(int x, int y) {
        return null;
    }
}
