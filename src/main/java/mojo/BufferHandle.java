/*
 * Holds a GL buffer name and deletes it on release, zeroing it so later release calls do nothing.
 */
package mojo;

import android.opengl.GLES20;

final class BufferHandle extends Disposer {
    int glId;

    @Override
    public final void release() {
        if (this.glId != 0) {
            Gfx.idBuffer[0] = this.glId;
            GLES20.glDeleteBuffers(1, Gfx.idBuffer, 0);
            this.glId = 0;
        }
    }
}
