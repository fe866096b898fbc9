/*
 * Keeps a batch of atlas sprites in parallel arrays and draws them with one indexed triangle call.
 * Sprites are addressed by stable ids that map to dense slots through indexById and ids, so
 * removal moves the last sprite into the gap. Each change widens a dirty slot range, and rebuild
 * rewrites the four vertices of every sprite in that range and uploads them. draw renders only
 * when nothing is dirty; otherwise it passes the batch to Platform.addTask, and its run() entry
 * point does the rebuild.
 */
package net.brinevio.reaper.game;

import android.opengl.GLES20;

import mojo.ComparableBase;
import mojo.Drawing;
import mojo.GeometryData;
import mojo.Gfx;
import mojo.Image;
import mojo.Platform;
import mojo.SpriteSheet;
import mojo.Texture;
import mojo.VertexBuffer;

public final class SpriteBatch extends ComparableBase {
   /**
    * Unit vectors as x,y pairs chosen by a direction byte; addSprite always stores 0, which gives
    * (1, 0).
    */
   private static int[] DIRECTIONS = new int[]{1, 0, 0, 1, -1, 0, 0, -1};
   private int[] positions;
   private int[] sizes;
   private byte[] directions;
   private int[] layers;
   private short[] frames;
   private short[] indexById;
   /**
    * ids[i] is the id of the sprite at slot i. Entries from count upward form a stack of free ids
    * that addSprite hands out next.
    */
   private short[] ids;
   private int count;
   private VertexBuffer indexBuffer;
   private VertexBuffer vertexBuffer;
   private GeometryData geometry;
   private boolean dirty;
   /**
    * Range of slots that need a rebuild. It resets to MAX_VALUE and MIN_VALUE so that the first
    * markDirty sets both ends.
    */
   private int dirtyMin;
   private int dirtyMax;
   private SpriteSheet atlas;
   private Texture texture;

   public final void setAtlas(SpriteSheet atlas, int param2) {
      Image frame0 = atlas.getFrame(0);
      this.atlas = atlas;
      // draw binds this texture for every sprite, so all frames must share frame 0's texture.
      this.texture = frame0.getTexture();
   }

   public final void reserve(int capacity) {
      // count resets on every call, but the dirty state resets only for a nonzero capacity, and
      // the arrays are reallocated only when the request reaches their current length.
      this.count = 0;
      if (capacity != 0) {
         this.dirty = false;
         this.dirtyMin = Integer.MAX_VALUE;
         this.dirtyMax = Integer.MIN_VALUE;
         if (this.indexById == null || capacity >= this.indexById.length) {
            this.positions = new int[capacity];
            this.sizes = new int[capacity];
            this.directions = new byte[capacity];
            this.layers = new int[capacity];
            this.frames = new short[capacity];
            this.indexById = new short[capacity];
            this.ids = new short[capacity];

            // Ids start as the identity, so the first sprites added get ids 0, 1, 2 and so on.
            for (int i = 0; i < capacity; i++) {
               this.ids[i] = (short) i;
            }
            if (this.geometry == null) {
               this.geometry = new GeometryData();
            } else {
               this.geometry.release();
            }
            this.geometry.init(capacity * 4, 578);
            if (this.vertexBuffer != null) {
               this.vertexBuffer.dispose();
            }
            // Four vertices per sprite, matching the four per quad written in rebuild.
            this.vertexBuffer = Gfx.createVertexBuffer(capacity * 4, 578, false);
            this.indexBuffer = Drawing.getCircleMesh(capacity);
         }
      }
   }

   private void markDirty(int idx) {
      this.dirty = true;
      this.dirtyMin = Math.min(this.dirtyMin, idx);
      this.dirtyMax = Math.max(this.dirtyMax, idx);
   }

   public final int addSprite(int posX, int posY, int rotation, int unused, int frameIndex, int tileW, int tileH) {
      int idx = this.count;
      this.count++;
      // Packs x into the upper 16 bits and y into the lower 16; rebuild reads y back as a signed
      // short.
      this.positions[idx] = posX << 16 | posY;
      this.sizes[idx] = tileW << 16 | tileH;
      this.directions[idx] = 0;
      this.layers[idx] = -1;
      this.frames[idx] = (short) frameIndex;
      this.markDirty(idx);
      // Reuses whichever id sits at this slot, either its original one or one freed by
      // removeSprite.
      int id = this.ids[idx];
      this.indexById[id] = (short) idx;
      return id;
   }

   public final void removeSprite(int id) {
      int lastIdx = this.count - 1;
      this.count = lastIdx;
      short idx = this.indexById[id];
      // Example: with count 3 and ids [0,1,2], removing id 0 copies slot 2 into slot 0, sets
      // ids[0]=2 and indexById[2]=0, then stores 0 at ids[2]. The next addSprite returns id 0.
      if (idx != lastIdx) {
         int lastId = this.ids[lastIdx];
         this.positions[idx] = this.positions[lastIdx];
         this.sizes[idx] = this.sizes[lastIdx];
         this.frames[idx] = this.frames[lastIdx];
         this.directions[idx] = this.directions[lastIdx];
         this.layers[idx] = this.layers[lastIdx];
         this.ids[idx] = (short) lastId;
         this.indexById[lastId] = (short) idx;
         // Only the moved slot needs a rewrite, because the vacated last slot falls outside the
         // count*6 indices that draw uses.
         this.markDirty(idx);
      }

      this.indexById[id] = -1;
      this.ids[lastIdx] = (short) id;
   }

   public final void flush() {
      this.rebuild();
   }

   /** Rewrites the quads of all sprites in the dirty range and uploads them. */
   private void rebuild() {
      if (this.dirty) {
         short[] rects = this.atlas.getFrameRects();
         short[] frameIndices = this.atlas.getFrameIndices();
         short[] uvs = this.atlas.getFrameUvs();
         int from = this.dirtyMin;
         int to = this.dirtyMax;
         // Each sprite owns four consecutive vertices, so slot idx starts at vertex idx*4.
         int vertex = from * 4;

         // The whole range from dirtyMin to dirtyMax is rewritten, including untouched slots in
         // between; e.g. dirty slots 2 and 7 rewrite six sprites, vertices 8 to 31.
         for (int idx = from; idx <= to; idx++) {
            int pos = this.positions[idx];
            int size = this.sizes[idx];
            byte dir = this.directions[idx];
            int layer = this.layers[idx];
            short frame = this.frames[idx];
            // A frame maps to a rect entry that holds the texture width and height, used below to
            // turn pixel UVs into 0..1 coordinates.
            short rect = frameIndices[frame];
            short texW = rects[rect * 2 + 0];
            short texH = rects[rect * 2 + 1];
            short u = uvs[frame * 4 + 0];
            short v = uvs[frame * 4 + 1];
            short w = uvs[frame * 4 + 2];
            short h = uvs[frame * 4 + 3];
            int dirX = DIRECTIONS[dir * 2 + 0];
            int dirY = DIRECTIONS[dir * 2 + 1];
            // The quad runs from minus the stored size to that point plus the frame's pixel size,
            // relative to the sprite position.
            int left = 0 - (size >> 16);
            int top = 0 - (short) (size & 0xFFFF);

            this.geometry.quadPCTxRT(vertex, pos >> 16, (short) (pos & 0xFFFF), dirX, dirY, left, top, left + w, top + h,
                  (float) u / texW, (float) v / texH, (float) (u + w) / texW, (float) (v + h) / texH, layer);

            vertex += 4;
         }

         int start = from * 4;
         // Uploads only the rewritten span; for slots 2..7 that is start 8 and 24 vertices.
         this.vertexBuffer.upload(this.geometry, start, start, (to - from + 1) * 4);
         this.dirty = false;
         this.dirtyMin = Integer.MAX_VALUE;
         this.dirtyMax = Integer.MIN_VALUE;
      }
   }

   @Override
   public final void run() {
      this.rebuild();
   }

   public final void draw(int frame_ptr, int frame_ptr_i) {
      if (this.count != 0) {
         if (this.dirty) {
            // Skips this frame instead of drawing stale vertices; drawing resumes on a later call
            // once a rebuild has cleared dirty.
            Platform.addTask(this);
         } else {
            Gfx.setOrigin(0.0F, 0.0F);
            // Six indices per sprite: two triangles per four-vertex quad.
            int indexCount = this.count * 6;
            Gfx.setColor(-1);
            Gfx.bindTexture(this.texture);
            Gfx.bindIndices(this.indexBuffer);
            Gfx.bindVertices(this.vertexBuffer, 0);
            Gfx.drawElements(GLES20.GL_TRIANGLES, 0, indexCount);
         }
      }
   }
}
