/*
 * A GL texture id held in a TextureHandle, registered with Platform for cleanup, together with its
 * size and wrap modes. bind makes texture unit 1 active and binds the id there. unbind clears the
 * binding and makes unit 0 active again, so a wrap change ends with unit 0 active.
 */
package mojo;

import android.opengl.GLES20;

public final class Texture extends TextureBase {
    final TextureHandle handle;
    int width;
    int height;
    private int wrapModeS;
    private int wrapModeT;

    Texture() {
        this.handle = new TextureHandle();
        Platform.registerCleanup(this, handle);
        wrapModeS = GLES20.GL_CLAMP_TO_EDGE;
        wrapModeT = GLES20.GL_CLAMP_TO_EDGE;
    }

    @Override
    public final int hashCode() {
        // release sets the id to 0, so the hash code changes after release.
        return handle.glId;
    }

    public final void release() {
        handle.release();
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    final void bind() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle.glId);
    }

    static void unbind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    // Always switches the S wrap mode to GL_REPEAT.
    public final void setWrapS(int wrapS) {
        // The cached mode skips the GL calls once the S mode is already repeat.
        if (wrapModeS == GLES20.GL_REPEAT)
            return;
        wrapModeS = GLES20.GL_REPEAT;
        bind();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        unbind();
    }

    // Always switches the T wrap mode to GL_REPEAT.
    public final void setWrapT(int wrapT) {
        if (wrapModeT == GLES20.GL_REPEAT)
            return;
        wrapModeT = GLES20.GL_REPEAT;
        bind();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        unbind();
    }
}
