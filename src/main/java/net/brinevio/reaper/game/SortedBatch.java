/*
 * load gathers the towers whose node has flags 28 and a matching repeat, sorts them by posX,
 * writes one textured quad each into a vertex buffer, and records each quad's horizontal extent.
 * buildIndex turns those extents into one packed vertex range per column for the current screen
 * width. draw maps a fixed-point x to its column and issues a single indexed draw for that range,
 * with the one texture chosen in load. reset frees the GPU buffer, and layout rebuilds the table
 * when the screen width changes.
 */
package net.brinevio.reaper.game;

import android.opengl.GLES20;

import mojo.ByteUtils;
import mojo.ComparableBase;
import mojo.Drawing;
import mojo.GeometryData;
import mojo.Gfx;
import mojo.SpriteFrames;
import mojo.SpriteSheet;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * Builds one vertex buffer with a quad per matching tower, plus a table of quad ranges for
 * 128-pixel columns, so draw draws only quads that overlap the view.
 */
public final class SortedBatch extends ComparableBase {
	
	public final void draw(int x, int y) {
		// x is 16.16 fixed point, and the shift gives whole pixels. Past maxDepth, no column has a
		// range.
		int pivotX = x >> 16;
		if (pivotX > maxDepth) {
			return;
		}
		int key = pivotX / Step;
		int range = rangeTable[key];
		if (range == 0) {
			return;
		}
		Gfx.translate(-x, -y);
		Gfx.setColor(0xffffffff);
		Gfx.bindTexture(texture);
		Gfx.bindIndices(uvA);
		Gfx.bindVertices(uvB, range & 0x00ffffff);
		// high byte holds the quad count, low bits the first vertex
		int count = ((range >> 24) & 0xff) * 6;
		// Six indices draw each quad as two triangles; for example, a range of 3 quads draws 18
		// indices.
		Gfx.drawElements(GLES20.GL_TRIANGLES, 0, count);
	}
	
	public final int load(EntityTable table, int signature) {
		SceneNode[] nodes = table.entries;
		if (items == null || items.length < nodes.length) {
			items = new Tower[nodes.length];
		}
		int size = 0;
		for (int i = 0; i < nodes.length; i++) {
			SceneNode node = nodes[i];
			if (node.flags == 28 && ((Repeater) node).repeat == signature) {
				Tower tower = (Tower) node.getScene();
				if (!NameTable.legacyGpu || tower.getTint() != 1) {
					items[size++] = tower;
				}
			}
		}
		count = size;
		// maxDepth -1 makes draw return at once for any non-negative x.
		if (count == 0) {
			maxDepth = -1;
			return 0;
		}
		maxDepth = 0;
		if (keyRanges == null || keyRanges.length < count * 2) {
			keyRanges = new int[count * 2];
		}
		// Vertices follow posX order, which the column ranges depend on, since each range covers
		// every quad between its first and last overlapping one.
		ByteUtils.quickSort(this, items, 0, size);
		GeometryData geom = new GeometryData();
		geom.init(size * 4, 578);
		
		SpriteSheet ss = SpriteFrames.getAtlas();
		short[] sizes = ss.getFrameRects();
		short[] sprites = ss.getFrameIndices();
		short[] frames = ss.getFrameUvs();	
		int j = 0;
		int offset = 0;
		for (int i = 0, pos = 0, verts = 0; i < size; i++, pos += 2, verts += 4) {
			Tower aura = items[i];
			SpriteFrames sequence = aura.applyState();
			// The level is clamped to the last frame; for example, level 5 with 3 frames uses
			// frame 2.
			int frameId = Math.min(aura.getLevel(), sequence.getFrameCount() - 1);
			int spriteId = sequence.getSpriteIndex(frameId);
			int spriteX = sequence.getFrameX(frameId);
			int spriteY = sequence.getFrameY(frameId);
			int color = Drawing.applyAlpha(aura.color, aura.tint);
			int srvX = aura.width;
			int srvY = aura.height;
			int srvA = aura.pivotX;
			int srvB = aura.pivotY;
			int srvC = aura.posX;
			int srvD = aura.posY;
			// Size, pivot and position are 16.16 fixed point and become floats by dividing by
			// 65536.
			float scaleX = srvX / 65536f;
			float scaleY = srvY / 65536f;
			float kL = srvA / 65536f;
			float kT = srvB / 65536f;
			float kR = srvC / 65536f;
			float kB = srvD / 65536f;					
			int frameLeft = 0 - spriteX;
			int frameTop = 0 - spriteY;			
			int spriteLeft = frames[spriteId * 4 + 0];
			int spriteTop = frames[spriteId * 4 + 1];
			int spriteWidth = frames[spriteId * 4 + 2];
			int spriteHeight = frames[spriteId * 4 + 3];
			int frameRight = frameLeft + spriteWidth;
			int frameBottom = frameTop + spriteHeight;
			float sizeX = sizes[sprites[spriteId] * 2 + 0];
			float sizeY = sizes[sprites[spriteId] * 2 + 1];
			// UVs are the sprite's pixel rectangle divided by the size of its atlas page.
			float coordLeft = (spriteLeft) / sizeX;
			float coordTop = (spriteTop) / sizeY;
			float coordRight = (spriteLeft + spriteWidth - 0) / sizeX;
			float coordBottom = (spriteTop + spriteHeight - 0) / sizeY;
			IntRect cull = sequence.getFrameBounds(frameId, aura.bounds);
			int cullL = cull.left >> 16;
			int cullR = cull.right >> 16;
			// Cull bounds are 16.16 fixed point; the left edge is clamped to 0 so that it packs
			// into the upper 16 bits.
			cullL = Math.max(cullL, 0);
			// packed horizontal extent, then the first vertex of the quad
			keyRanges[j++] = (cullL << 16) | cullR;
			keyRanges[j++] = verts;
			maxDepth = Math.max(maxDepth, cullR);
			geom.quadPCTxSRT(
					verts, kR, kB, kL, kT, scaleX, scaleY, 
					frameLeft, frameTop, frameRight, frameBottom, 
					coordLeft, coordTop, coordRight, coordBottom, color);
			offset = verts + 4;
		}
		buildIndex();
		int vertexCount = offset;
		// The vertex buffer is reused while it is large enough and replaced when it is too small.
		if (uvB == null) {
			uvB = Gfx.createVertexBuffer(vertexCount, 578, false);			
		} else if (uvB.getSize() < vertexCount) {
			uvB.dispose();
			uvB = Gfx.createVertexBuffer(vertexCount, 578, false);
		}
		
		uvB.upload(geom, 0, 0, vertexCount);
		geom.release();
		
		uvA = Drawing.getCircleMesh(size);
		// Every quad is drawn with the texture of the page that holds the first sorted tower's
		// sprite, and the returned bit marks that page.
		int atlasFrame = items[0].applyState().getSpriteIndex(0);
		atlasSprite = sprites[atlasFrame];
		texture = ss.getPage(atlasSprite).getTexture();		
		return 1 << atlasSprite;
	}
	
	@Override
	public final int compare(Object lhs, Object rhs) {
		return ((Tower)lhs).posX - ((Tower)rhs).posX;
	}
	
	@Override
	public final void reset() {
		texture = null;
		if (uvB != null) {
			uvB.dispose();
			uvB = null;
		}
		// Zero forces layout to rebuild unless the screen width is also 0.
		tableVersion = 0;
	}

	public final void layout() {
		// Column ranges depend on screen width, so a change in width forces a rebuild.
		if (tableVersion != GameScreen2.screenWidth) {
			buildIndex();
		}
	}
	
	private void buildIndex() {
		tableVersion = GameScreen2.screenWidth;
		// Columns 0 to maxDepth / Step, as draw picks them up to x = maxDepth. Example: maxDepth 300
		// gives 3, and 256 gives 3 as well.
		int batches = maxDepth / Step + 1;
		if (rangeTable == null || rangeTable.length < batches) {
			rangeTable = new int[batches];
		}
		for (int i = 0; i < batches; i++) {
			int fromX = i * Step;
			// A column covers its own 128 pixels plus one screen width to the right, so it serves
			// any view that starts inside it.
			int toX = GameScreen2.screenWidth + fromX + Step;
			int vertexBase = 0;
			int startVertex = Integer.MAX_VALUE;
			int endVertex = Integer.MIN_VALUE;
			for (int off = 0; off < this.count; off++) {
				int xRange = keyRanges[off * 2 + 0];
				int left = (xRange >> 16) & 0xffff;
				int right = xRange & 0xffff;
				if (left <= toX && right >= fromX) {
					vertexBase = keyRanges[off * 2 + 1];
					startVertex = Math.min(startVertex, vertexBase);
					endVertex = Math.max(endVertex, vertexBase + 4);
				}
			}
			// Packs the quad count above the start vertex, so a range holds fewer than 256 quads.
			// Example: overlapping quads at vertices 0 and 8 give start 0 and end 12, so three
			// quads and (3 << 24) | 0. A column with no overlap gives 0, which draw skips.
			rangeTable[i] = (startVertex == Integer.MAX_VALUE) ? 0 : (((endVertex - startVertex) / 4) << 24) | startVertex;
		}
	}
	
	private Tower[] items;
	private int count;
	private int[] keyRanges;
	private int atlasSprite;
	private Texture texture;
	private VertexBuffer uvA;
	private VertexBuffer uvB; 	
	private int maxDepth;
	private int tableVersion;
	private int[] rangeTable;
	private static final int Step = 128;
}
