/*
 * Horizontal slider holding an integer position from 0 to maxValue, which setSpan sets and which
 * defaults to 100. Touch down and touch move map the x coordinate across the track, inset by
 * scrollOffset on each side, to a position. Key codes 5 and 6 step by a tenth of the span, and
 * every actual change posts the new position as an event. draw shows the track with the thumb
 * image cut to the position's width on top, or the whole thumb image at the maximum.
 */
package net.brinevio.reaper.game;

import mojo.Image;
import mojo.Rect;

/**
 * Slider for values in a specified range.
 */
public final class Slider extends Widget {
    private int maxValue;

    private int minValue;

    private int position;

    /**
     * Vertical inset above and below the track, used in both measure and draw.
     */
    private int rowHeight;

    /**
     * Horizontal inset on each side of the track.
     */
    private int scrollOffset;

    private Image thumbImage;

    private Image trackImage;

    public Slider() {
        setFocusable(true);

        // Default values
        minValue = 0;
        maxValue = 100;
    }

    public final void setRowHeight(final int rowHeight, final int selectedRow) {
        this.rowHeight = rowHeight;
        this.scrollOffset = selectedRow;
    }

    public final void setSpan(final int span) {
        maxValue = span;
    }

    public final void setPosition(final int value) {
        // The value is clamped to 0..maxValue, and an event is posted only when it differs from
        // the current position.
        final int filteredValue =
            MathUtil.clampToRange(value, 0, maxValue);
        if (position != filteredValue) {
            position = filteredValue;
            postEvent(position, null);
        }
    }

    public final void setImages(final Image trackImage, final Image thumbImage) {
        this.trackImage = trackImage;
        this.thumbImage = thumbImage;
    }

    @Override
    public final void measure(final Rect size, final int maxWidth,
                              final int maxHeight) {
        // Each inset is added twice, once for each side.
        size.left = trackImage.getWidth() + scrollOffset * 2;
        size.top = trackImage.getHeight() + rowHeight * 2;
    }

    @Override
    public final void touchDown(final int x, final int y) {
        // x relative to the track's left edge; a touch left of it is negative and clamps to 0.
        final int sliderX = x - this.x - scrollOffset;
        moveByDelta(sliderX);
    }

    @Override
    public final void touchUp(final int x, final int y) {

    }

    @Override
    public final void touchMove(final int x, final int y) {
        final int sliderX = x - this.x - scrollOffset;
        moveByDelta(sliderX);
    }

    @Override
    public final boolean handlesKey(final int keyCode) {
        return keyMatches(keyCode, 96);
    }

    @Override
    public final void keyPressed(final int keyCode) {
        final int sliderHeight = maxValue + 0;
        // A span of 100 gives steps of 10; spans below 10 give a step of 0, so the keys have no
        // effect.
        final int step = sliderHeight / 10;

        switch (keyCode) {
        case 5:
            setPosition(position - step);
            break;
        case 6:
            setPosition(position + step);
            break;

        }
    }

    /**
     * Maps the track offset as maxValue * sliderX / trackWidth, then adds 1 for any positive
     * offset. Example: width 220 with inset 10 gives a 200 track; offset 60 gives 30, stored as
     * 31, and offset 200 gives 101, which clamps to 100.
     */
    private void moveByDelta(final int sliderX) {
        final int sliderHeight = maxValue + 0;
        final int y = sliderHeight * sliderX / (width - scrollOffset * 2);
        final int offset = y + 0;
        setPosition(sliderX > 0 ? offset + 1 : offset);
    }

    @Override
    public final void draw() {
        final int x = this.x + scrollOffset + 0;
        final int y = this.y + rowHeight + drawOffsetY;

        // At the maximum, the full thumb image replaces the track.
        if (position == maxValue) {
            thumbImage.draw(x, y, 0);
        } else {
            trackImage.draw(x, y, 0);

            if (position > 0) {
                final int sliderHeight = maxValue + 0;
                // Width of the filled part: a 200 track, span 100 and position 30 give 60 pixels
                // of thumb drawn over the track.
                final int mappedY =
                    (width - scrollOffset * 2) * (position + 0) / sliderHeight;
                thumbImage.drawRegion(
                    0,
                    0,
                    mappedY,
                    thumbImage.getHeight(),
                    x,
                    y);
            }
        }
    }
}
