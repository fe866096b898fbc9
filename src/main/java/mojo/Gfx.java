/*
 * Wraps GLES20 for one render pipeline. Texture creation, clearing, scissor and blending go
 * straight to GL. Colour, texture, transform, projection and vertex and index bindings are only
 * recorded in the shared RenderState.batch, and reach GL when a draw calls commit. init must run
 * first, with a current GL context: it reads the capability bits, resets the batch and makes a
 * program current. Once RenderState.endFrame has set frameEnded, the first draw of the next frame
 * runs batch.prepare before it commits, so each frame's setup happens at its first draw.
 */
package mojo;

import android.opengl.GLES20;

import net.brinevio.reaper.game.Affine;
import net.brinevio.reaper.game.Matrix;
import net.brinevio.reaper.game.Matrix3D;

/**
 * Static drawing façade over the one render state (RenderState.batch) and GLES20. Setters only
 * record state; every draw commits what changed first. Offsets and projection values are 16.16.
 */
public final class Gfx {
    /** Scratch for glGen and glDelete names. */
    public static final int[] idBuffer = new int[1];
    /** Scratch for glGet queries. */
    public static final int[] tempInts = new int[1];
    /** GL pixel format by format index; all are uploaded as GL_UNSIGNED_BYTE. 4 is RGBA. */
    public static final int[] formats = { GLES20.GL_ALPHA, GLES20.GL_LUMINANCE,
            GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_RGB, GLES20.GL_RGBA };

    /**
     * Capability bits, written only by init and tested by hasFeature; bit 1 is the only bit ever
     * set.
     */
    private static int features;
    /** Set by RenderState.endFrame; the next draw then starts the frame with batch.prepare(). */
    static boolean frameEnded = true;

    /**
     * No instances; all state is static.
     */
    private Gfx() {
    }

    /**
     * Reads the GL capabilities and loads the shaders. Feature 1 is non-power-of-two textures.
     */
    public static void init() {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // Any extension name containing "texture_npot" sets bit 1; otherwise features is 0.
        features = extensions.indexOf("texture_npot") >= 0 ? 1 : 0;
        BasicGraphicsState state = RenderState.batch;
        // Runs before the program is chosen and before any draw commits state.
        state.onReset();
        // flush() at the end of a frame disables the current program, so one is current from the
        // start.
        state.renderer = GlShaderProgram.findProgram("basic_p");
        // For the whole run, depth testing is off and blending is on, so later draws cover earlier
        // ones in call order, blended by mode 0 until setBlendMode changes it.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        setBlendMode(0);
    }

    public static boolean hasFeature(int feature) {
        // For example, hasFeature(1) is true after an npot extension was found, and hasFeature(2)
        // is always false, because init sets no other bit.
        return (features & feature) != 0;
    }

    public static String getRenderer() {
        return GLES20.glGetString(GLES20.GL_RENDERER);
    }

    public static VertexBuffer createVertexBuffer(int vertexCount, int format, boolean dynamic) {
        VertexBuffer vb = new VertexBuffer();
        vb.allocate(vertexCount, format, dynamic);
        return vb;
    }

    /** An empty texture of the given size; format indexes formats. */
    public static Texture createTexture(int width, int height, int format) {
        Texture texture = new Texture();
        // The new GL name is copied out at once because idBuffer is shared scratch that the next
        // glGen call overwrites.
        GLES20.glGenTextures(1, idBuffer, 0);
        texture.handle.glId = idBuffer[0];
        texture.width = width;
        texture.height = height;
        // The texture must be bound first, because glTexParameteri and glTexImage2D act on the
        // bound texture.
        texture.bind();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping, together with the LINEAR filters that use no mipmaps, is also what GL ES 2
        // requires for non-power-of-two sizes.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // format must be 0..4; any other value throws ArrayIndexOutOfBoundsException before any
        // storage is allocated.
        int glFormat = formats[format];
        // The internal and external formats must match in GL ES 2. Null data allocates the storage
        // and leaves its contents undefined until it is filled.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat,
                GLES20.GL_UNSIGNED_BYTE, null);
        // Unbinding keeps later texture calls from changing this texture.
        Texture.unbind();
        return texture;
    }

    /** 0 is the normal blend for premultiplied colours; any other mode adds. */
    public static void setBlendMode(int mode) {
        // Mode 0 computes dst = src + dst * (1 - srcAlpha), the "over" blend for premultiplied
        // colour. Any other mode computes dst = src + dst. For example, setBlendMode(1) brightens
        // what is already drawn.
        GLES20.glBlendFunc(GLES20.GL_ONE, mode == 0 ? GLES20.GL_ONE_MINUS_SRC_ALPHA : GLES20.GL_ONE);
    }

    /** Fills the whole target with an ARGB colour. */
    public static void clear(int argb) {
        // For example, 0x80FF0000 gives r 1, g 0, b 0 and a 128/255, about 0.5. The >>> keeps
        // alpha unsigned, where >> would make the 0x80 byte negative.
        GLES20.glClearColor((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** Bottom-up pixels, as glScissor takes them. */
    public static void setScissor(int x, int y, int width, int height) {
        GLES20.glScissor(x, y, width, height);
    }

    public static void setScissorEnabled(boolean enabled) {
        if (enabled) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        } else {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }

    /** Projection: setOrtho(left, right, bottom, top, near, far). */
    public static void setOrtho(int left, int right, int bottom, int top, int near, int far) {
        RenderState.batch.setOrtho(left, right, bottom, top, near, far);
    }

    /** A 3D camera (projection times view) in place of the projection. */
    public static void setViewMatrix(Matrix3D camera) {
        RenderState.batch.setTextureMatrix(camera);
    }

    public static void setColor(int argb) {
        RenderState.batch.setColor(argb);
    }

    public static void bindTexture(Texture texture) {
        RenderState.batch.setTexture(texture);
    }

    public static void setTransform(Affine transform) {
        RenderState.batch.setTransformShort(transform);
    }

    public static void setTransform(Matrix transform) {
        RenderState.batch.setTransformFloat(transform);
    }

    public static void setTransform(Matrix3D transform) {
        RenderState.batch.setTransformFull(transform);
    }

    /**
     * Draws without a transform of their own go through the world matrix, which this moves to
     * (x, y) in 16.16.
     */
    public static void setOrigin(float x, float y) {
        // The 16.16 input becomes a float: x = 10 << 16 = 655360 gives 10.0.
        RenderState.batch.setTranslation(x / 65536f, y / 65536f);
    }

    /**
     * Moves everything drawn after it by (x, y), in 16.16, until reset. Draws without a transform
     * of their own then start from the identity.
     */
    public static void translate(int x, int y) {
        // The world translation left by setOrigin is zeroed and the move is put in the offset.
        // reset clears only the offset, so after translate then reset both are zero.
        RenderState.batch.setTranslation(0f, 0f);
        RenderState.batch.setOffset(x / 65536f, y / 65536f);
    }

    public static void reset() {
        RenderState.batch.setOffset(0f, 0f);
    }

    public static void bindVertices(VertexBuffer vertices, int firstVertex) {
        RenderState.batch.setShader(vertices, firstVertex);
    }

    public static void bindIndices(VertexBuffer indices) {
        RenderState.batch.setOverlay(indices);
    }

    public static void drawArrays(int mode, int first, int count) {
        commit();
        GLES20.glDrawArrays(mode, first, count);
    }

    /** Draws count u16 indices of the bound index buffer, from index first. */
    public static void drawElements(int mode, int first, int count) {
        commit();
        // The last argument is a byte offset into the index buffer, two bytes per u16 index: first
        // 6 gives 12.
        GLES20.glDrawElements(mode, count, GLES20.GL_UNSIGNED_SHORT, first * 2);
    }

    private static void commit() {
        BasicGraphicsState state = RenderState.batch;
        // Only the first draw after endFrame gets here. The flag is cleared first, so prepare runs
        // once per frame.
        if (frameEnded) {
            frameEnded = false;
            state.prepare();
        }
        // Pushes the recorded state to GL just before the draw call uses it.
        state.commit();
    }
}
