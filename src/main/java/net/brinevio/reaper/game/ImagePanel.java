package net.brinevio.reaper.game;

import mojo.Image;
import mojo.Rect;

/**
 * A background image with one content widget laid over it. Its size is the image size.
 */
public final class ImagePanel extends Container {
    private static final Layout contentLayout = new PaddedLayout();

    private Image background;
    private int anchor;

    public ImagePanel() {
        setLayout(contentLayout);
    }

    /**
     * The panel takes the id, and the image is drawn at its top-left with the given anchor.
     */
    public final void setContent(Widget content, int anchor, int id, Image background) {
        removeAll();
        add(content);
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
        background.draw(x, y + drawOffsetY, anchor);
        super.draw();
    }
}
