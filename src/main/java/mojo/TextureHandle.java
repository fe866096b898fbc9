/*
 * Deletes its GL texture once; an id of 0 means there is nothing to delete, so repeated calls do
 * nothing.
 */
package mojo;

import android.opengl.GLES20;

final class TextureHandle extends Disposer {
    int glId;

    @Override
    public final void release() {
        if (glId == 0)
            return;
        Gfx.idBuffer[0] = glId;
        GLES20.glDeleteTextures(1, Gfx.idBuffer, 0);
        glId = 0;
    }
}
