/*
 * Pool of 4096-vertex buffers built on PagedAllocator. allocateSlot creates one buffer per slot
 * and doubles the array when needed. bufferAt maps a handle's low 24 bits divided by 4096 to its
 * slot, and createHandle returns DirectBufferHandle objects tied to this pool.
 */
package net.brinevio.reaper.game;

import mojo.Gfx;
import mojo.Platform;
import mojo.VertexBuffer;

public final class BufferPool extends PagedAllocator {
   private VertexBuffer[] buffers = new VertexBuffer[4];
   protected int format = 514;

   public BufferPool(int page) {
      super(16, 4096);
   }

   @Override
   protected final void allocateSlot(int slot) {
      // Growth only happens when slot equals the current length, so slots must arrive at most one
      // past the end; e.g. slot 4 with length 4 grows the array to 8.
      if(slot == this.buffers.length) {
         VertexBuffer[] newBuffers = new VertexBuffer[slot * 2];
         Platform.copyObjects(this.buffers, 0, newBuffers, 0, slot);
         this.buffers = newBuffers;
      }

      this.buffers[slot] = Gfx.createVertexBuffer(4096, this.format, false);
   }

   protected final VertexBuffer bufferAt(int handle) {
      int handleX = handle & 16777215;
      int bufIdx = handleX / 4096;
      return this.buffers[bufIdx];
   }

   public final BufferHandle createHandle() {
      DirectBufferHandle handle = new DirectBufferHandle();
      handle.pool = this;
      return handle;
   }
}
