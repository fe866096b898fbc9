/*
 * Draws one texture region at a time. Placement draws build a 16.16 Affine in a shared scratch
 * object, apply the anchor, then set transform, colour, texture and vertices through Gfx and draw
 * a four-vertex triangle strip. Each image builds its own static quad on first draw. drawRegion
 * instead rewrites one shared dynamic quad on every call. release frees the texture only when the
 * count reaches zero and the image owns the texture.
 */
package mojo;

import android.opengl.GLES20;

import net.brinevio.reaper.game.Affine;
import net.brinevio.reaper.game.Matrix3D;

/**
 * A region of a texture, drawn as one textured quad (format 514, pos2 + uv2). Images made by
 * setRegion own their texture and count references: retain adds one, release drops one and frees
 * the texture at zero. Sub-images share their parent's texture.
 *
 * Anchors: 0x10 centres horizontally, 2 aligns the right edge; 0x20 centres vertically, 8 aligns
 * the bottom; otherwise (x, y) is the top-left corner.
 */
public final class Image {
    /**
     * Shared scratch transform that each placement draw overwrites before passing it to Gfx.
     */
    private static final Affine placement = new Affine();
    /** Quad for drawRegion, rewritten on every call. */
    private static GeometryData regionData;
    /**
     * Created together with regionData on the first drawRegion call, as a dynamic buffer because
     * it is rewritten each time.
     */
    private static VertexBuffer regionQuad;

    private Texture texture;
    private int x, y, width, height;
    /**
     * -1 is 0xFFFFFFFF, opaque white, so the texture is not tinted.
     */
    private int color = -1;
    private int references;
    /**
     * True only after setRegion. Sub-images stay false, so releasing them never frees the shared
     * texture.
     */
    private boolean owner;
    /**
     * Built by quad() on first draw; disposed when the count reaches zero.
     */
    private VertexBuffer quad;

    public Image() {
    }

    public final void setRegion(int x, int y, int width, int height, Texture texture) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.texture = texture;
        this.owner = true;
        this.references = 1;
        // Cleared so the next draw builds a quad for the new region.
        this.quad = null;
    }

    /** A region of this image, at (u, v) inside it, on the same texture. */
    public final Image subImage(int u, int v, int width, int height) {
        Image image = new Image();
        image.x = x + u;
        image.y = y + v;
        image.width = width;
        image.height = height;
        image.texture = texture;
        image.references = 1;
        return image;
    }

    public final Texture getTexture() {
        return texture;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** Left edge of the region in the texture, in pixels. */
    public final int getAtlasX() {
        return x;
    }

    public final int getAtlasY() {
        return y;
    }

    /** ARGB colour the texture is multiplied by; -1 draws it unchanged. */
    public final void setColor(int color) {
        this.color = color;
    }

    public final void retain() {
        references++;
    }

    public final void release() {
        // For example, setRegion then retain gives 2, and two releases reach 0 and free the
        // texture. Later calls do nothing, because texture is then null.
        if (--references <= 0 && texture != null) {
            if (owner) {
                texture.release();
            }
            texture = null;
            if (quad != null) {
                quad.dispose();
                quad = null;
            }
        }
    }

    public final boolean isReleased() {
        return texture == null;
    }

    public final void draw(int x, int y, int anchor) {
        Affine t = placement;
        t.setIdentity();
        // Converts to 16.16. For example, x 10, width 20 and anchor 0x10 give 10 - 10 = 0, so c =
        // 0.
        t.setTranslation(anchorX(x, anchor) << 16, anchorY(y, anchor) << 16);
        draw(t);
    }

    /** Draws at (x, y) with the anchor, then through transform. */
    public final void draw(int x, int y, int anchor, Affine transform) {
        int px = anchorX(x, anchor) << 16;
        int py = anchorY(y, anchor) << 16;
        Affine t = placement;
        // The linear part is copied and the anchored position is pushed through it: c =
        // transform.c + a*px + b*py. For example, with a = 2.0 (131072) and px = 5 << 16, c gains
        // 10 << 16.
        t.a = transform.a;
        t.b = transform.b;
        t.d = transform.d;
        t.e = transform.e;
        t.c = transform.c + FixedMath.multiply(transform.a, px) + FixedMath.multiply(transform.b, py);
        t.f = transform.f + FixedMath.multiply(transform.d, px) + FixedMath.multiply(transform.e, py);
        draw(t);
    }

    /** Draws the region with its top-left corner at the transform's origin. */
    public final void draw(Affine transform) {
        Gfx.setTransform(transform);
        drawQuad(quad());
    }

    public final void draw(Matrix3D transform) {
        Gfx.setTransform(transform);
        drawQuad(quad());
    }

    /** Draws the part (sx, sy, width, height) of this image with its top-left corner at (dx, dy). */
    public final void drawRegion(int sx, int sy, int width, int height, int dx, int dy) {
        GeometryData data = regionData;
        // The shared data and buffer are made once, at first use.
        if (data == null) {
            data = regionData = new GeometryData();
            data.init(4, 514);
            regionQuad = Gfx.createVertexBuffer(4, 514, true);
        }
        // Floats, so that u / tw is not integer division.
        float tw = texture.width, th = texture.height;
        int u = x + sx, v = y + sy;
        // Quad from (0, 0) to (width, height) with normalised UVs. For example, texture width 256,
        // x 0, sx 32 and width 64 give u from 0.125 to 0.375.
        data.quadPT(0, 0f, 0f, width, height, u / tw, v / th, (u + width) / tw, (v + height) / th);
        regionQuad.upload(data, 0, 0, 4);
        Affine t = placement;
        t.setIdentity();
        t.setTranslation(dx << 16, dy << 16);
        Gfx.setTransform(t);
        drawQuad(regionQuad);
    }

    private VertexBuffer quad() {
        if (quad == null) {
            GeometryData data = new GeometryData();
            data.init(4, 514);
            float tw = texture.width, th = texture.height;
            // Built once, since the region never changes without setRegion clearing the quad.
            data.quadPT(0, 0f, 0f, width, height, x / tw, y / th, (x + width) / tw, (y + height) / th);
            quad = Gfx.createVertexBuffer(4, 514, false);
            quad.upload(data, 0, 0, 4);
            // The CPU-side data is not needed once it is uploaded.
            data.release();
        }
        return quad;
    }

    private void drawQuad(VertexBuffer vertices) {
        // All state is recorded before drawArrays commits it.
        Gfx.setColor(color);
        Gfx.bindTexture(texture);
        Gfx.bindVertices(vertices, 0);
        // 5 is GL_TRIANGLE_STRIP.
        Gfx.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private int anchorX(int x, int anchor) {
        if ((anchor & 0x10) != 0) {
            // Integer halving: a width of 15 moves x left by 7. This test comes first, so 0x10
            // wins over 2.
            return x - width / 2;
        }
        return (anchor & 2) != 0 ? x - width : x;
    }

    private int anchorY(int y, int anchor) {
        if ((anchor & 0x20) != 0) {
            // Integer halving, as for x; this test comes first, so 0x20 wins over 8.
            return y - height / 2;
        }
        return (anchor & 8) != 0 ? y - height : y;
    }
}
