/*
 * An abstract drawing contract. Subclasses report their size and take a colour with or without
 * alpha. They draw at a point with an anchor, through an Affine transform, or with both.
 */
package mojo;

import net.brinevio.reaper.game.Affine;

/**
 * Something with a size and a colour that draws at a point with an anchor, or through a
 * transform.
 */
public abstract class Drawable {
    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setColor(int color);

    public abstract void setColor(int color, int alpha);

    public abstract void draw(Affine transform);

    public abstract void draw(int x, int y, int anchor);

    public abstract void draw(int x, int y, int anchor, Affine transform);
}
