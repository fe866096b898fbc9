/*
 * Widget that sizes itself to one image and draws it tinted at its centre; setImage must come
 * before measure or draw, which read the image with no null check.
 */
package net.brinevio.reaper.game;

import mojo.Image;
import mojo.Rect;

/**
 * Shows one image, tinted, centred in its bounds. Its size is the image size.
 */
public final class ImageBox extends Widget {
    private Image image;
    private int tint = 0xffffffff;

    public final void setImage(Image image) {
        this.image = image;
    }

    public final void setTint(int tint) {
        this.tint = tint;
    }

    /**
     * Ignores the space offered, so a parent layout may give it a smaller or larger cell.
     */
    @Override
    public final void measure(Rect size, int width, int height) {
        size.left = image.getWidth();
        size.top = image.getHeight();
    }

    @Override
    public final void draw() {
        image.setColor(tint);
        // The centre is worked out from the bounds the layout set, so it follows any alignment
        // applied in placeChild.
        image.draw(x + width / 2, y + drawOffsetY + height / 2, 0x30);
    }
}
