/*
 * Loads every sprite definition from one asset and draws frames from a shared atlas. loadSprites
 * looks up the "sprite" sheet first, because readFields reads frame sizes from it. It then reads
 * each sprite and writes one four-vertex quad per frame into a single vertex buffer, recording
 * each sprite's first vertex as drawOffset. A sprite is drawn by choosing a frame with setFrame
 * and then calling draw or setPosition. Frame data holds six shorts per frame: x, y, atlas entry,
 * pivot x, pivot y, and one more that is not read here.
 */
package mojo;

import android.opengl.GLES20;

import net.brinevio.reaper.game.Affine;
import net.brinevio.reaper.game.IntRect;

public final class SpriteFrames extends BaseEntry {
	private static SpriteSheet atlas;
	private static SpriteFrames[] sprites;
	private static VertexBuffer vertexBuffer;
	private static final IntRect tempRect = new IntRect();
	private static final Affine tempOffset = new Affine();

	private short[] frameData;
	private short[] uvData;
	private short[] polyData;

	private String[] frameNames;
	/**
	 * Holds the start of each polygon group in points, plus one closing entry, so group i spans
	 * polyOffsets[i] up to polyOffsets[i + 1].
	 */
	private int[] polyOffsets;
	/**
	 * The colour starts at -1, which is 0xFFFFFFFF with every channel at full, until setColor is
	 * called.
	 */
	private int frameIndex, color = -1;

	/**
	 * Point count of the largest polygon group; it stays zero when the sprite has no groups.
	 */
	private int maxPolyCount;
	/**
	 * Index of this sprite's first vertex in the shared buffer.
	 */
	private int drawOffset;

	@Override
	public final void readFields(DataReader reader) {
		reader.readAscii();  // skip name string

		// Counts points, since polyData below holds an x and a y for each point.
		int totalPolyCount = reader.readShort();
		int frameCount = reader.readShort();
		frameData = new short[frameCount * 6];
		reader.readShorts(frameData, 0, frameCount * 6);

		int polyGroups = reader.readShort();
		if (polyGroups > 0) {
			polyData = new short[totalPolyCount * 2];
			polyOffsets = new int[polyGroups + 1];
			int maxPolySize = 0;
			int writeOffset = 0;
			for (int index = 0; index < polyGroups; index++) {
				int polyLength = reader.readShort();
				reader.readShorts(polyData, writeOffset, polyLength);
				// polyLength counts shorts, so halving it gives points: groups of 6 and 4 shorts
				// start at points 0 and 3, and the closing entry is 5.
				polyOffsets[index] = writeOffset / 2;
				maxPolySize = Math.max(maxPolySize, polyLength);
				writeOffset += polyLength;
			}
			maxPolyCount = maxPolySize / 2;
			polyOffsets[polyGroups] = writeOffset / 2;
		}

		int pointCount = reader.readShort();
		uvData = new short[pointCount * 3];
		frameNames = new String[pointCount];
		for (int index = 0; index < pointCount; index++) {
			frameNames[index] = reader.readAscii();
			reader.readShorts(uvData, index * 3, 3);
		}

		int usedFrameCount = frameData.length / 6;
		short[] sourceUvs = atlas.getFrameUvs();
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int index = 0; index < usedFrameCount; index++) {
			int base = index * 6;
			int frameX = frameData[base + 0];
			int frameY = frameData[base + 1];
			int entryIndex = frameData[base + 2];
			// Atlas UVs hold four shorts per entry (u, v, width, height), and width and height
			// give the frame's extent.
			int frameWidth = sourceUvs[entryIndex * 4 + 2];
			int frameHeight = sourceUvs[entryIndex * 4 + 3];
			minX = Math.min(minX, frameX);
			minY = Math.min(minY, frameY);
			maxX = Math.max(maxX, frameX + frameWidth);
			maxY = Math.max(maxY, frameY + frameHeight);
		}

		int halfWidth = (maxX - minX) / 2;
		int halfHeight = (maxY - minY) / 2;
		// Passes the squared half-diagonal of the box around all frames: frames spanning x from
		// -10 to 30 and y from 0 to 20 give 20² + 10² = 500.
		FixedMath.setBoundRadius(halfWidth * halfWidth + halfHeight * halfHeight);

		// When polygon groups exist, the same squared half-diagonal is taken from the box around
		// every polygon point and passed as well.
		if (maxPolyCount > 0) {
			int polyPointCount = polyData.length / 2;
			int readIndex = 0;
			int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE;
			int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
			for (int pointIndex = 0; pointIndex < polyPointCount; pointIndex++) {
				int px = polyData[readIndex++];
				int py = polyData[readIndex++];
				x0 = Math.min(x0, px);
				y0 = Math.min(y0, py);
				x1 = Math.max(x1, px);
				y1 = Math.max(y1, py);
			}

			halfWidth = (x1 - x0) / 2;
			halfHeight = (y1 - y0) / 2;
			FixedMath.setBoundRadius(halfWidth * halfWidth + halfHeight * halfHeight);
		}
	}

	public final void setColor(int color, int mode) {
		this.color = Drawing.applyAlpha(color, mode);
	}

	public final int getSpriteIndex(int frameIndex) {
		int base = frameIndex * 6;
		return frameData[base + 2];
	}

	public final int getFrameX(int frameIndex) {
		int base = frameIndex * 6;
		return -frameData[base];
	}

	public final int getFrameY(int frameIndex) {
		int base = frameIndex * 6;
		return -frameData[base + 1];
	}

	public final int getFrameCount() {
		return frameData.length / 6;
	}

	public final void setFrame(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public final void setPosition(int x, int y) {
		// Whole pixels become 16.16 fixed point, so x 3 becomes 196608; tempOffset is shared by
		// all sprites.
		tempOffset.setTranslation(x << 16, y << 16);
		draw(tempOffset);
	}

	public final void draw(Affine matrix) {
		int index = frameIndex;
		// Each frame owns four consecutive vertices, so a sprite with drawOffset 40 draws frame 2
		// from vertices 44 to 47.
		int entryIndex = frameData[index * 6 + 2];
		Image frame = atlas.getFrameByIndex(entryIndex);
		Gfx.setColor(color);
		Gfx.setTransform(matrix);
		Gfx.bindTexture(frame.getTexture());
		Gfx.bindVertices(vertexBuffer, 0);
		// one quad as a triangle strip
		Gfx.drawArrays(GLES20.GL_TRIANGLE_STRIP, drawOffset + index * 4, 4);
	}

	public final IntRect getFrameBounds(int index, Affine transform) {
		// An index past the last frame is clamped to the last frame.
		int safeIndex = Math.min(index, frameData.length / 6 - 1);
		short[] uvs = atlas.getFrameUvs();
		int base = safeIndex * 6;
		int frameX = frameData[base + 0];
		int frameY = frameData[base + 1];
		int entryIndex = frameData[base + 2];
		int pivotX = frameData[base + 3];
		int pivotY = frameData[base + 4];
		int width = uvs[entryIndex * 4 + 2];
		int height = uvs[entryIndex * 4 + 3];
		IntRect bounds = tempRect;
		// Corners are relative to the pivot and stored in 16.16: frameX 4, pivotX 10 and width 8
		// give left -6 and right 2, each shifted left by 16 bits.
		bounds.left = (frameX - pivotX) << 16;
		bounds.top = (frameY - pivotY) << 16;
		bounds.right = (frameX - pivotX + width) << 16;
		bounds.bottom = (frameY + height - pivotY) << 16;
		bounds.setFromTransform(transform, bounds.left, bounds.top, bounds.right, bounds.bottom);
		// Returns the shared tempRect, which the next call overwrites, so callers must copy any
		// values they keep.
		return bounds;
	}

	public static SpriteSheet getAtlas() {
		return atlas;
	}

	public static SpriteFrames getSprite(int spriteIndex) {
		return sprites[spriteIndex];
	}

	public static void loadSprites(String assetName) {
		DataReader dataReader = Platform.loadAsset(assetName);
		// A missing asset leaves atlas and sprites as they were.
		if (dataReader != null) {
			atlas = SpriteSheet.findSheet("sprite");
			int spriteCount = dataReader.readShort();
			sprites = new SpriteFrames[spriteCount];
			// Passes over data ahead of the sprite records that this loader does not read.
			dataReader.skip(spriteCount * 2 + 2);
			for (int index = 0; index < spriteCount; index++) {
				SpriteFrames sprite = new SpriteFrames();
				sprite.readFields(dataReader);
				sprites[index] = sprite;
			}

			int totalVertexCount = 0;
			int maxVertexCount = 0;
			for (int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++) {
				int frameCount = sprites[spriteIndex].frameData.length / 6;
				// totalVertexCount sums frames, not vertices, and the buffer sizes below multiply
				// it by 4.
				maxVertexCount = Math.max(maxVertexCount, frameCount);
				totalVertexCount += frameCount;
			}

			int writeOffset = 0;
			GeometryData output = new GeometryData();
			output.init(totalVertexCount * 4, 514);
			for (int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++) {
				SpriteFrames sprite = sprites[spriteIndex];
				short[] frameData = sprite.frameData;
				short[] imageRects = atlas.getFrameRects();
				short[] entryIndices = atlas.getFrameIndices();
				short[] frameUvs = atlas.getFrameUvs();
				int frameCount = frameData.length / 6;
				int outputIndex = writeOffset;
				for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
					int base = frameIndex * 6;
					int frameX = frameData[base + 0];
					int frameY = frameData[base + 1];
					int entryIndex = frameData[base + 2];
					int pivotX = frameData[base + 3];
					int pivotY = frameData[base + 4];
					int imageIndex = entryIndices[entryIndex];
					int textureWidth = imageRects[imageIndex * 2 + 0];
					int textureHeight = imageRects[imageIndex * 2 + 1];
					int u0 = frameUvs[entryIndex * 4 + 0];
					int v0 = frameUvs[entryIndex * 4 + 1];
					int regionWidth = frameUvs[entryIndex * 4 + 2];
					int regionHeight = frameUvs[entryIndex * 4 + 3];
					// Quad corners are relative to the pivot, the same way getFrameBounds computes
					// them.
					int left = frameX - pivotX;
					int top = frameY - pivotY;
					int right = left + regionWidth;
					int bottom = top + regionHeight;
					// UVs are the atlas region divided by its image size: u0 64 and width 32 in a
					// 256-wide image give 0.25 to 0.375.
					float uvLeft = (float)u0 / textureWidth;
					float uvTop = (float)v0 / textureHeight;
					float uvRight = (float)(u0 + regionWidth) / textureWidth;
					float uvBottom = (float)(v0 + regionHeight) / textureHeight;
					output.quadPT(outputIndex, left, top, right, bottom, uvLeft, uvTop, uvRight, uvBottom);
					outputIndex += 4;
				}

				sprite.drawOffset = writeOffset;
				sprite.frameIndex = 0;
				// Each frame adds four vertices, which gives the next sprite's drawOffset.
				writeOffset += sprite.frameData.length / 6 * 4;
			}

			vertexBuffer = Gfx.createVertexBuffer(totalVertexCount * 4, 514, false);
			vertexBuffer.upload(output, 0, 0, writeOffset);
			// The staging geometry is released once it has been uploaded.
			output.release();
			dataReader.close();
		}
	}
}
