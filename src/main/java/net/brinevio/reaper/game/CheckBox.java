/*
 * Two-image toggle widget. The checked flag flips when a press is released inside the widget, when
 * key code 7 arrives, or when onEvent is called, and each real change posts event 1 for checked or
 * 0 for unchecked.
 */
package net.brinevio.reaper.game;

import mojo.Image;
import mojo.Rect;

public final class CheckBox extends Widget {
    private boolean checked;

    private Image offImage;

    private Image onImage;

    public CheckBox() {
        setFocusable(true);
    }

    /**
     * An event is posted only on an actual change, so setting the same value twice sends one
     * event.
     */
    public final void setChecked(final boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            postEvent(this.checked ? 1 : 0, null);
        }
    }

    public final void setImages(final Image onImage, final Image offImage) {
        this.onImage = onImage;
        this.offImage = offImage;
    }

    @Override
    public final void measure(final Rect size, final int width, final int height) {
        // Size is taken from onImage alone, so setImages must be called before the first measure.
        size.left = onImage.getWidth();
        size.top = onImage.getHeight();
    }

    @Override
    public final void touchUp(final int x, final int y) {
        // pressed is cleared before the check, so one press toggles at most once; a release with
        // no preceding press does nothing.
        final boolean wasPressed = pressed;
        pressed = false;

        if (wasPressed) {
            if (contains(x, y)) {
                setChecked(!checked);
            }
        }
    }

    @Override
    public final void keyPressed(final int keyCode) {
        switch (keyCode) {
        case 7:
            setChecked(!checked);
            break;

        default:
            break;
        }
    }

    @Override
    public final void onEvent(final int a, final Object b, final Object c) {
        // Any event toggles the box, whatever its arguments.
        setChecked(!checked);
    }

    @Override
    public final void draw() {
        final int xOffset = 0;
        final int x = this.x + xOffset;
        // Only the vertical position is shifted, by drawOffsetY.
        final int y = this.y + drawOffsetY;

        final Image image = checked ? onImage : offImage;
        image.draw(x, y, 0);
    }
}
