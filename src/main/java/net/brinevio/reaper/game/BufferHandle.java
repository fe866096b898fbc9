/*
 * Leases a slice of a pooled vertex buffer. bind asks the pool for a handle, resolves the buffer
 * through bufferAt and derives the index within that buffer; release and reset give the handle
 * back, and a handle of 0 means nothing is held.
 */
package net.brinevio.reaper.game;

import mojo.ComparableBase;
import mojo.VertexBuffer;

public class BufferHandle extends ComparableBase {
   BufferPool pool;
   int index;
   VertexBuffer buffer;
   private int handle;

   protected BufferHandle() {
   }

   @Override
   public void reset() {
      if (this.handle != 0) {
         this.release();
         this.handle = 0;
      }
   }

   public void bind(int size) {
      this.handle = this.pool.allocate(size);
      this.buffer = this.pool.bufferAt(this.handle);
      // Keeps the low 24 bits; e.g. handle 0x01002005 gives 8197, which bufferAt maps to buffer 2
      // and this line to index 5.
      int handleX = this.handle & 16777215;
      this.index = handleX % 4096;
   }

   public void release() {
      if (this.handle != 0) {
         this.pool.free(this.handle);
         this.handle = 0;
         this.buffer = null;
      }
   }

   public int getIndex() {
      return this.index;
   }

   public VertexBuffer getBuffer() {
      return this.buffer;
   }
}
