/*
 * Sizes and draws one padded sprite: measure reports the sprite's bounds plus padding, update
 * steps its animation, and draw centres it inside the padding or pins it to the right edge.
 */
package net.brinevio.reaper.game;

import mojo.Rect;

public final class LabelPanel extends Widget
{
    private Animation sprite;
    private int padTop;
    private int padRight;
    private int padBottom;
    private int padLeft;
    private int align;

    public LabelPanel()
    {
        sprite = new Animation();
    }

    public void setPadding(int top, int right, int bottom, int left)
    {
        padTop = top;
        padRight = right;
        padBottom = bottom;
        padLeft = left;
    }

    /**
     * Bit 2 puts the sprite at the right padding edge instead of the middle.
     */
    public void setAlign(int align)
    {
        this.align = align;
    }

    public void setSprite(int id)
    {
        // A loop count of zero plays the part's range without limit.
        sprite.setFrameId(id);
        sprite.restartFrom(0);
    }

    @Override
    public void update()
    {
        sprite.advance();
    }

    @Override
    public void measure(Rect rect, int width, int height)
    {
        IntRect bounds = sprite.getBounds();
        // Bounds are shifted down 16 bits to whole pixels, the reverse of the shift drawAt
        // applies, before padding is added.
        rect.left = padLeft + ((bounds.right - bounds.left) >> 16) + padRight;
        rect.top = padTop + ((bounds.bottom - bounds.top) >> 16) + padBottom;
    }

    @Override
    public void draw()
    {
        int innerWidth = width - padLeft - padRight;
        int innerHeight = height - padTop - padBottom;
        int cX = x + padLeft + (innerWidth / 2);
        int cY = y + padTop + (innerHeight / 2);
        if ((align & 2) != 0)
        {
            // Subtracting the right bound keeps the sprite's right extent on the padding edge.
            cX = x + width - padRight - (sprite.getBounds().right >> 16);
        }
        sprite.drawAt(cX, cY);
    }
}
