/*
 * A text node that draws laid-out text as a single Image. layoutChars zeroes the size and releases
 * the image, then asks its MeshFont to fill the node. setTexture sets the image region and size,
 * and until it gives a positive width, no draw call does anything. setParent must have bound a
 * MeshFont before layoutChars runs.
 */
package mojo;

import net.brinevio.reaper.game.Affine;

public final class TextMesh extends Text {
    private MeshFont layout;
    private Image mesh;
    private int width;
    private int height;

    public TextMesh() {
        mesh = new Image();
    }

    @Override
    protected final void setParent(TextMeasurer parent) {
        // The cast throws ClassCastException for any parent that is not a MeshFont.
        this.layout = (MeshFont) parent;
        super.setParent(parent);
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    @Override
    public final void setColor(int color) {
        mesh.setColor(color);
    }

    @Override
    public final void setColor(int color, int alpha) {
        mesh.setColor(Drawing.applyAlphaColor(color, alpha, 0));
    }

    @Override
    public final void draw(Affine transform) {
        // width stays 0 after empty text or recycle, so nothing is drawn.
        if (width > 0) {
            mesh.draw(transform);
        }
    }

    @Override
    public final void draw(int x, int y, int alignment) {
        if (width > 0) {
            mesh.draw(x, y, alignment);
        }
    }

    @Override
    public final void draw(int x, int y, int alignment, Affine transform) {
        if (width > 0) {
            mesh.draw(x, y, alignment, transform);
        }
    }

    @Override
    public final Text layoutChars(char[] buf, int offset, int len, int alignment) {
        width = 0;
        height = 0;
        mesh.release();
        if (len != 0) {
            layout.fillMesh(this, buf, offset, len, alignment);
        }
        return this;
    }

    @Override
    public final void recycle() {
        width = 0;
        height = 0;
        mesh.release();
    }

    public final void setTexture(Texture texture, int width, int height) {
        this.width = width;
        this.height = height;
        mesh.setRegion(0, 0, width, height, texture);
    }
}
