/*
 * Handle variant that skips the pool's shared buffers. bind creates its own vertex buffer of the
 * requested size in the pool's format, release disposes it, and reset does nothing.
 */
package net.brinevio.reaper.game;

import mojo.Gfx;
import mojo.VertexBuffer;

public final class DirectBufferHandle extends BufferHandle {
   protected DirectBufferHandle() {
   }

   @Override
   public final void reset() {
   }

   @Override
   public final void bind(int size) {
      this.buffer = Gfx.createVertexBuffer(size, this.pool.format, false);
   }

   @Override
   public final void release() {
      // The null check makes a second release, or a release before bind, do nothing.
      if(this.buffer != null) {
         this.buffer.dispose();
         this.buffer = null;
      }

   }

   @Override
   public final int getIndex() {
      return this.index;
   }

   @Override
   public final VertexBuffer getBuffer() {
      return this.buffer;
   }
}
