/*
 * Button that sizes itself to one image and draws that image at its centre, over whatever the
 * Button draws.
 */
package net.brinevio.reaper.game;

import mojo.Image;
import mojo.Rect;

/**
 * Button showing one image centred in its bounds. Its size is the image size.
 */
public final class ImageButton extends Button {
    private Image image;

    public final void setImage(Image image) {
        this.image = image;
    }

    @Override
    public final void measure(Rect size, int width, int height) {
        // Like ImageBox, ignores the space offered; image must be set first.
        size.left = image.getWidth();
        size.top = image.getHeight();
    }

    @Override
    public final void draw() {
        // The base button is drawn first, so the image lies on top of it.
        super.draw();
        image.draw(x + width / 2, y + drawOffsetY + height / 2, 0x30);
    }
}
