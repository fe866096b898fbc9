/*
 * Draws untextured 2D lines and boxes by transforming one shared unit mesh, sets and clears a
 * scissor clip, and packs colours with premultiplied alpha. buildCircleMesh must run first: it
 * uploads the mesh that drawLine and drawBox bind, and it records the screen rectangle that
 * setClip intersects against. Each draw writes a static scratch matrix, sets the colour, unbinds
 * textures, sets the transform and issues one drawArrays call over a range of that mesh.
 * getCircleMesh keeps a separate quad buffer that is rebuilt only when a caller asks for more than
 * it holds.
 */
package mojo;

import android.opengl.GLES20;

import net.brinevio.reaper.game.IntRect;

/**
 * 2D draw-call wrappers: line/rect primitives, clipping, tint packing, and
 * the cached unit-circle mesh reused by all simple line/box draws.
 */
public final class Drawing {
    /**
     * Stored as left, top, width, height in pixels: the right and bottom fields hold the width and
     * height, not edge positions.
     */
    private static final IntRect clipRect = new IntRect();
    /**
     * Screen rectangle in the same form, set from the screen size when buildCircleMesh runs.
     */
    private static final IntRect viewRect = new IntRect();

    /**
     * Scratch matrices are overwritten by every draw, so no matrix is allocated per call;
     * drawLine's horizontal case and drawBox both use scratchOne.
     */
    private static final net.brinevio.reaper.game.Matrix scratchOne = new net.brinevio.reaper.game.Matrix();
    private static final net.brinevio.reaper.game.Matrix scratchTwo = new net.brinevio.reaper.game.Matrix();

    private static VertexBuffer circleMesh;
    /**
     * Number of quads the cached mesh holds; stays 0 until getCircleMesh first builds one.
     */
    private static int cachedSize;
    private static VertexBuffer cachedMesh;

    /**
     * Lays out 44 vertices (12 + splits): 0-3 a unit quad strip, 4-7 the unit square's corners in
     * order around its edge, 8-11 points on the unit x segment, and 12-43 points on the unit
     * circle.
     */
    static void buildCircleMesh() {
        final int splits = 32;
        GeometryData g = new GeometryData();
        int numVerts = 12 + splits;
        g.init(numVerts, 2);

        // unit quad, drawn as a triangle strip
        g.vertexP(0, 0, 0);
        g.vertexP(1, 1, 0);
        g.vertexP(2, 0, 1);
        g.vertexP(3, 1, 1);

        g.vertexP(4, 0, 0);
        g.vertexP(5, 1, 0);
        g.vertexP(6, 1, 1);
        g.vertexP(7, 0, 1);

        // vertices 9 and 10 form the unit segment along x used for lines
        g.vertexP(8, 0, 0);
        g.vertexP(9, 0, 0);
        g.vertexP(10, 1, 0);
        g.vertexP(11, 1, 0);

        // Angles step by 2π/32 for i from 1 to 31, filling indices 12 to 42; for example, i = 8
        // gives angle π/2 at index 19, the point (0, 1).
        for (int i = 1; i < splits; i++) {
            float s = i * 2 * 3.1415927F / splits;
            int idx = 12 + i - 1;

            g.vertexP(idx, (float) Math.cos(s), (float) Math.sin(s));
        }

        // Index 43 closes the ring at angle zero, the point (1, 0).
        g.vertexP(12 + (splits - 1), 1, 0);

        circleMesh = Gfx.createVertexBuffer(numVerts, 2, false);
        circleMesh.upload(g, 0, 0, numVerts);

        g.release();

        // setClip clamps against the screen size read here, not against the current size.
        int viewW = Platform.getScreenWidth();
        int viewH = Platform.getScreenHeight();
        viewRect.set(0, 0, viewW, viewH);
    }

    /**
     * Takes a rectangle in game units with y pointing down and scissors to its on-screen pixel
     * rectangle.
     */
    public static void setClip(int x, int y, int width, int height) {
        IntRect clip = clipRect;
        // flip to bottom-up coordinates and scale to pixels in 16.16 fixed point
        int flippedY = GameScreen.screenHeight - (y + height);
        // The invScale factors are 16.16 fixed point, so each product is pixels times 65536; the
        // values are rounded and then shifted right by 16 to get whole pixels.
        int pixelY = flippedY * GameScreen.invScaleY;
        int scaleX = GameScreen.invScaleX;
        int pixelX = x * scaleX;
        int pixelW = width * scaleX;
        int pixelH = height * GameScreen.invScaleY;
        clip.set(
            FixedMath.round(pixelX) >> 16,
            FixedMath.round(pixelY) >> 16,
            FixedMath.round(pixelW) >> 16,
            FixedMath.round(pixelH) >> 16
        );

        IntRect clipped = clipRect;
        IntRect viewport = viewRect;
        // Intersects the clip with the screen; for example, a clip with left -20 and width 100 on
        // an 800-wide screen becomes left 0, width 80.
        int left = Math.max(clipped.left, viewport.left);
        int top = Math.max(clipped.top, viewport.top);
        int right = Math.min(clipped.left + clipped.right, viewport.left + viewport.right);
        int bottom = Math.min(clipped.top + clipped.bottom, viewport.top + viewport.bottom);
        int clippedW = right - left;
        int clippedH = bottom - top;
        clipped.left = left;
        clipped.top = top;
        clipped.right = clippedW;
        clipped.bottom = clippedH;
        // An empty or fully off-screen intersection turns the scissor test off instead of setting
        // a zero-size box.
        boolean hasClip = (clippedW > 0) && (clippedH > 0);

        if (hasClip) {
            IntRect bounds = clipRect;
            Gfx.setScissor(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

        Gfx.setScissorEnabled(hasClip);
    }

    public static void resetClip() {
        Gfx.setScissorEnabled(false);
    }

    /**
     * Both branches draw vertices 9 and 10, the unit segment (0,0)-(1,0), which a matrix maps onto
     * the requested endpoints.
     */
    public static void drawLine(int color, float x1, float y1, float x2, float y2) {
        // A horizontal line needs only a scale by x2 - x1 and a translation; a negative length
        // mirrors the segment so it still spans x1 to x2.
        if (y1 == y2) {
            net.brinevio.reaper.game.Matrix scratch = scratchOne;
            float lineLen = x2 - x1;
            scratch.setScale(lineLen);
            scratch.setTranslation(x1, y1);
            Gfx.setColor(color);
            Gfx.bindTexture((Texture) null);
            net.brinevio.reaper.game.Matrix transform = scratch;
            Gfx.setTransform(transform);
            VertexBuffer circle = circleMesh;
            Gfx.bindVertices(circle, 0);
            Gfx.drawArrays(GLES20.GL_LINES, 9, 2);
        } else {
            float dx = x2 - x1;
            float dy = y2 - y1;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Lines shorter than one unit are skipped, which also keeps a zero length out of the
            // divisions below.
            if (!(len < 1.0f)) {
                net.brinevio.reaper.game.Matrix matA = scratchTwo;

                matA.setTranslation(x1, y1);
                // Passes the direction's cosine and sine and the length; from (0,0) to (3,4) that
                // gives len 5, cosine 0.6 and sine 0.8.
                matA.setRotationScale(dx / len, dy / len, len, len);
                Gfx.setColor(color);
                Gfx.bindTexture((Texture) null);

                Gfx.setTransform(matA);
                VertexBuffer circle = circleMesh;
                Gfx.bindVertices(circle, 0);

                Gfx.drawArrays(GLES20.GL_LINES, 9, 2);
            }
        }
    }

    /**
     * Scales the unit quad (vertices 0-3) to w by h and moves it to x, y; the four-vertex strip
     * fills it with two triangles.
     */
    public static void drawBox(int color, float x, float y, float w, float h) {
        net.brinevio.reaper.game.Matrix scratch = scratchOne;

        float scaleY = h;
        scratch.setScale(w, scaleY);
        scratch.setTranslation(x, y);
        Gfx.setColor(color);
        Gfx.bindTexture((Texture) null);

        net.brinevio.reaper.game.Matrix transform = scratch;
        Gfx.setTransform(transform);
        VertexBuffer circle = circleMesh;
        Gfx.bindVertices(circle, 0);
        Gfx.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Multiplies the three low bytes by the top-byte alpha, rounding to nearest: with alpha 128, a
     * channel of 200 becomes (25600 + 127) / 255 = 100.
     */
    public static int applyAlpha(int bgra, int textMode) {
        int alpha = bgra >> 24 & 0xFF;
        int scaledB = (bgra >> 16 & 0xFF) * alpha + 127;
        scaledB /= 255;
        int scaledG = (bgra >> 8 & 0xFF) * alpha + 127;
        scaledG /= 255;
        int scaledR = (bgra >> 0 & 0xFF) * alpha + 127;
        scaledR /= 255;
        // A textMode of 0 makes the mask all ones, so alpha is kept; a textMode of 1 makes the
        // mask 0, so alpha becomes 0 while the scaled colour stays.
        alpha &= textMode - 1;
        return alpha << 24 | scaledB << 16 | scaledG << 8 | scaledR;
    }

    /**
     * Replaces the top byte with alpha, which is expected to be 0 to 255, and then scales the
     * colour the same way applyAlpha does.
     */
    public static int applyAlphaColor(int color, int alpha, int mode) {
        color &= 0xFFFFFF;
        color |= alpha << 24;

        return applyAlpha(color, mode);
    }

    /**
     * Copies value into all four bytes; a value above 255 spills into the neighbouring bytes.
     */
    public static int packGray(int value) {
        return value << 24 | value << 16 | value << 8 | value;
    }

    public static int packGrayNoAlpha(int value, int alpha) {
        int blue = value << 16;
        int green = value << 8;
        int red = value;
        return blue | green | red;
    }

    /**
     * Returns a buffer of x quads at six vertices each, filled by drawQuads. The buffer only
     * grows, and to at least 1024 quads: a first request for 10 builds 6144 vertices, and later
     * requests up to 1024 reuse it. Before any build, an x of 0 or less returns null.
     */
    public static VertexBuffer getCircleMesh(int x) {
        if (x <= cachedSize) {
            return cachedMesh;
        }

        x = Math.max(x, 1024);
        int numVerts = x * 6;

        GeometryData g = new GeometryData();
        g.init(numVerts, 0);

        g.drawQuads(0, numVerts);
        cachedMesh = Gfx.createVertexBuffer(numVerts, 0, false);
        cachedMesh.upload(g, 0, 0, numVerts);

        g.release();

        cachedSize = x;
        VertexBuffer m = cachedMesh;
        return m;
    }
}
