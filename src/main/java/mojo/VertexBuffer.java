/*
 * Wraps a GL buffer object. allocate creates and sizes it, upload copies vertex ranges from
 * GeometryData into it, and dispose clears the id and deletes the GL name through the BufferHandle
 * registered with Platform.registerCleanup. Offsets and counts are in vertices and are scaled by
 * stride to get bytes.
 */
package mojo;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class VertexBuffer extends AssetLoader {
    private final BufferHandle handle = new BufferHandle();
    /**
     * Zero after dispose; hashCode returns this id.
     */
    int bufferId;
    private int size;
    int format;
    int stride;
    private int bindTarget;

    VertexBuffer() {
        // The handle, not this object, owns the GL name, and it is the handle that is registered
        // for cleanup.
        Platform.registerCleanup(this, handle);
    }

    @Override
    public final int hashCode() {
        return bufferId;
    }

    public final void dispose() {
        this.bufferId = 0;
        handle.release();
    }

    public final int getSize() {
        return size;
    }

    /**
     * vertexCount is in vertices, and stride comes from vertexSize(format). For example, format 0
     * gives stride 2, so 100 vertices reserve 200 bytes of uninitialised storage.
     */
    final void allocate(int vertexCount, int format, boolean dynamic) {
        this.size = vertexCount;
        this.format = format;
        this.stride = vertexSize(format);
        // a format of 0 means an index buffer
        this.bindTarget = format == 0 ? GLES20.GL_ELEMENT_ARRAY_BUFFER : GLES20.GL_ARRAY_BUFFER;
        int[] ids = Gfx.idBuffer;
        GLES20.glGenBuffers(1, ids, 0);
        this.bufferId = ids[0];
        this.handle.glId = this.bufferId;
        GLES20.glBindBuffer(bindTarget, bufferId);
        int usage = dynamic ? GLES20.GL_DYNAMIC_DRAW : GLES20.GL_STATIC_DRAW;
        GLES20.glBufferData(bindTarget, vertexCount * stride, null, usage);
    }

    /**
     * With stride 6, srcOffset 2, dstOffset 10 and count 3, reading starts at byte 12 and 18 bytes
     * are written at byte 60.
     */
    public final void upload(GeometryData buffer, int srcOffset, int dstOffset, int count) {
        ByteBuffer data = buffer.getBuffer();
        ((Buffer) data).position(stride * srcOffset);
        // glBufferSubData acts on whatever buffer is bound to bindTarget, so this buffer is bound
        // first.
        GLES20.glBindBuffer(bindTarget, bufferId);
        GLES20.glBufferSubData(bindTarget, stride * dstOffset, stride * count, data);
    }
}
