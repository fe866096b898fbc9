/*
 * Loads animated figure parts from the "figures" asset, bakes every frame of every part into
 * textured quads held in GPU vertex buffers, and draws a frame with one indexed draw call.
 * loadFigure fills the static tables: the palette, per-prim records in vertexData, keyframe
 * curves, and per-frame records in triangleData and animData. It then calls fillVertices for each
 * part, which evaluates curves, depth-sorts prims, emits quads and point outlines, and lets a
 * frame reuse the quads of an earlier frame with identical geometry. All tables are static and
 * shared, so loadFigure must run before any other method; remapPalette later rewrites one group of
 * parts and uploads its vertices again.
 */
package mojo;

import android.opengl.GLES20;

import net.brinevio.reaper.game.Affine;
import net.brinevio.reaper.game.FloatBox;
import net.brinevio.reaper.game.IntIntHashMap;
import net.brinevio.reaper.game.IntRect;
import net.brinevio.reaper.game.Matrix;
import net.brinevio.reaper.game.XY;

/**
 * One part: a run of primCount prims in vertexData, animated over frameCount frames, whose baked
 * frames are described by three ints per frame in triangleData and stored as vertices in buffer.
 */
public final class FigurePart extends ComparableBase {

    /**
     * Position of this part in sections, assigned in load order.
     */
    public short id;

    /**
     * Index of the sectionTable entry whose run of parts includes this one.
     */
    private short sectionId;

    /**
     * Always offsetY + 1, so offsetY holds the index of the last frame.
     */
    private short frameCount;

    private short primCount;

    /**
     * Start of this part's frame records in triangleData, three ints per frame: quad count and
     * vertex start, left/top, and right/bottom.
     */
    private int dataOffset;

    /**
     * Start of this part's prims in vertexData, ten ints per prim.
     */
    private int vertexOffset;

    /**
     * Start of this part's curve references in pointWeights.
     */
    private int weightOffset;

    /**
     * Point-group count in the top byte and start in indexBytes in the low 24 bits; 0 when no prim
     * has points.
     */
    private int indexInfo;

    /**
     * Total point count in the top byte and start in animData in the low 24 bits; each frame uses
     * pointTotal * 2 + 5 shorts from there.
     */
    private int curveInfo;

    private VertexBuffer buffer;

    /**
     * Color passed to Gfx.setColor before each draw of this part; -1 until setTint is called.
     */
    private int tint = -1;

    /**
     * Optional load-time bytes; offsetX and offsetZ are only returned by getters.
     */
    private short offsetX;

    private short offsetY;

    private short offsetZ;

    // -------------------------------------------------------------------------
    // Shared state
    // -------------------------------------------------------------------------

    private static int[] triangleData;

    /**
     * Ten ints per prim: parent/flags/item, packed origin, ARGB color, depth, scaleX, scaleY,
     * rotation, y, x, and curve count with pointWeights offset.
     */
    private static int[] vertexData;

    /**
     * Point coordinates as x,y short pairs, addressed through the low 24 bits of palette odd
     * entries.
     */
    private static short[] pointData;

    /**
     * Each entry selects one curve descriptor triple in curveValues.
     */
    private static short[] pointWeights;

    /**
     * Keyframe frame numbers read as unsigned bytes; applyCurves searches them as an ascending
     * list.
     */
    private static byte[] curveBytes;

    /**
     * Keyframe values, in the same order as the frame numbers in curveBytes.
     */
    private static int[] curveOffsets;

    /**
     * Three shorts per curve: keyframe count and target property, offset into curveBytes, offset
     * into curveOffsets.
     */
    private static short[] curveValues;

    /**
     * Two ints per sprite sheet frame: the anchor point, then point count in the top byte and
     * pointData offset in the low 24 bits.
     */
    private static int[] palette;

    private static FigurePart[] sections;

    private static SpriteSheet sheet;

    private static Texture texture;

    /**
     * One int per run of parts: run length in the high half, first part index in the low half.
     */
    private static int[] sectionTable;

    /**
     * One int per group: number of sectionTable entries in the high half, first entry in the low
     * half.
     */
    private static int[] sectionIndex;

    /**
     * Running totals used only while loadFigure assigns per-part offsets.
     */
    private static int vertexTotal;

    private static int vertexCount;

    private static int weightTotal;

    private static int indexTotal;

    private static int animTotal;

    /**
     * Point count of each point group, one byte per group, in prim order.
     */
    private static byte[] indexBytes;

    /**
     * Per-frame point records: visibility mask, bounding box, then transformed points in 1/16
     * units.
     */
    private static short[] animData;

    /**
     * Largest quad count of any kept frame; sizes the shared index buffer.
     */
    private static int maxQuadCount;

    private static VertexBuffer indexBuffer;

    private static VertexBuffer sharedBuffer;

    /**
     * Cleared during loadFigure for some renderers so that each group gets its own buffer.
     */
    private static boolean useSharedBuffer = true;

    /**
     * Maps a frame's crc to its triangleData offset; exists only while frames are being filled.
     */
    private static IntIntHashMap batch;

    /**
     * Counters of filled and reused frames; only incremented.
     */
    private static int flushCount;

    private static int reusedBytes;

    private static int reusedCount;

    private static final FloatBox tmpBounds = new FloatBox();

    /**
     * Returned by getFrameBounds, getTransformedBounds and computeFrameRect, so each call
     * overwrites the rect the previous call returned.
     */
    private static final IntRect tmpRect = new IntRect();

    static {
        new XY();
    }

    private static final Affine tmpAffine = new Affine();

    private static final Matrix tmpMatrixA = new Matrix();

    private static final Matrix tmpMatrixB = new Matrix();

    /**
     * Bucket counts and starts for the 15 depth values -7..7.
     */
    private static final int[] scratchA = new int[15];

    private static final int[] scratchB = new int[15];

    /**
     * Draw order of one frame's prims as bytes; its size caps primCount at 128.
     */
    private static final byte[] orderScratch = new byte[128];

    public final int getId() {
        return id;
    }

    public final int getSectionId() {
        return sectionId;
    }

    /**
     * The tint is used by the next draw through drawSection.
     */
    public final void setTint(int tint) {
        this.tint = tint;
    }

    public final int getFrameCount() {
        return frameCount;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final int getOffsetZ() {
        return offsetZ;
    }

    // ---- Internal ----

    private int fillVertices(GeometryData g, int vertexStart, int indexA, boolean singleBuffer) {
        // Writes all frames of this part into g from vertex vertexStart and returns the vertex
        // just past the last frame kept. indexA is added to each stored start so the offsets
        // address the vertex buffer when g is uploaded there. singleBuffer enables the point-group
        // counts and transformed points. batch must be non-null, since every frame is looked up in
        // it.
        int[] palette = FigurePart.palette;
        int[] vertexData = FigurePart.vertexData;
        // False when no prim has points, or when called from remapPalette, so point records are
        // then left untouched.
        boolean hasIndices = singleBuffer && this.indexInfo > 0;
        if (hasIndices) {
            byte[] indexBytes = FigurePart.indexBytes;
            // One count byte per prim with points, written in prim index order, matching the
            // animCount counted at load.
            int countOut = this.indexInfo & 0x00FFFFFF;
            int offset = this.vertexOffset;
            for (int i = 0; i < this.primCount; i++) {
                int rendFlags = (vertexData[offset + 0] >> 16) & 0xFF;
                if ((rendFlags & 0x10) == 0) {
                    // Odd palette entry of the prim's item; e.g. item 7 reads palette[15], whose
                    // top byte is the point count.
                    int typeIdx = palette[(vertexData[offset + 0] & 0xFFFF) << 1 | 1];
                    int typeByte = typeIdx >> 24 & 0xFF;
                    if (typeByte != 0) {
                        indexBytes[countOut++] = (byte) typeByte;
                    }
                }
                offset += 10;
            }
        }
        int texW = FigurePart.texture.width;
        int texH = FigurePart.texture.height;
        short[] frameUvs = sheet.getFrameUvs();
        int[] crcTable = ByteUtils.getCrcTable();
        int[] triData = FigurePart.triangleData;
        short[] animData = FigurePart.animData;
        // Record size in shorts: mask, four bounding box values, then two per point; 6 points give
        // 17 shorts.
        int animBase = this.curveInfo & 0xFFFFFF;
        int animByteSize = (this.curveInfo >> 24 & 0xFF) * 2 + 5;
        int compOff = this.dataOffset;
        // compOff walks this part's triangleData records, three ints per frame.
        for (int frame = 0; frame < this.frameCount; frame++, compOff += 3) {
            int depthBits = 0;
            int probeOffset = this.vertexOffset;
            // Curves are applied before sorting so depth, transform and color reflect this frame;
            // they overwrite vertexData in place.
            for (int k = 0; k < this.primCount; k++) {
                int animOff = (vertexData[probeOffset + 9] >> 24) & 0xFF;
                int animPtr = vertexData[probeOffset + 9] & 0xFFFFFF;
                if (animOff > 0) {
                    this.applyCurves(k, frame, animOff, animPtr);
                }
                depthBits |= vertexData[probeOffset + 3];
                probeOffset += 10;
            }
            byte[] sortOrder;
            // When every depth is zero, draw order is prim order and the sort is skipped.
            if (depthBits == 0) {
                for (int i = 0; i < this.primCount; i++) {
                    orderScratch[i] = (byte) i;
                }
                sortOrder = orderScratch;
            } else {
                // Counting sort of the primitives by depth (-7..7)
                sortOrder = FigurePart.orderScratch;
                int[] vertexDataLocal = FigurePart.vertexData;
                int[] counts = FigurePart.scratchA;
                for (int i = 0; i < 15; i++) {
                    counts[i] = 0;
                }
                int offsetIn = this.vertexOffset;
                for (int i = 0; i < this.primCount; i++) {
                    // Depth sits in the high half of field 3; -7 << 16 lands in bucket 0 and 7 <<
                    // 16 in bucket 14. The sort is stable, so equal depths keep prim order.
                    int depth = (vertexDataLocal[offsetIn + 3] >> 16) + 7;
                    counts[depth]++;
                    offsetIn += 10;
                }
                int[] starts = FigurePart.scratchB;
                starts[0] = 0;
                for (int i = 1; i < 15; i++) {
                    // Prefix sums; counts 2, 0, 1 give starts 0, 2, 2, 3.
                    starts[i] = starts[i - 1] + counts[i - 1];
                }
                offsetIn = this.vertexOffset;
                for (int i = 0; i < this.primCount; i++) {
                    int depth = (vertexDataLocal[offsetIn + 3] >> 16) + 7;
                    sortOrder[starts[depth]++] = (byte) i;
                    offsetIn += 10;
                }
            }
            // The crc accumulates over every quad this frame emits and is the key used to find
            // identical earlier frames.
            int crc = -1;
            int offset = this.vertexOffset;
            int hdr = animBase + frame * animByteSize;
            int pntOff = hdr + 5;
            int mask2 = 0;
            // Starts at -1 so the first prim with points gets bit 0 of the visibility mask.
            int pntOffMask = -1;
            int bufStart = vertexStart;
            for (int k = 0; k < this.primCount; k++) {
                byte order = sortOrder[k];
                int p = offset + order * 10;
                int head = vertexData[p];
                int paletteIdx = (head & 0xFFFF) * 2;
                int rendFlags = head >> 16;
                // Prims flagged 0x10 get zero here and so have no point group.
                int pntFlags = palette[paletteIdx + 1] & ((rendFlags & 0x10) == 0 ? -1 : 0);
                // Counted before the skip checks, so a prim skipped below still takes a bit
                // position while its bit stays clear.
                pntOffMask += pntFlags != 0 ? 1 : 0;
                // Prims flagged 0x80 emit neither a quad nor points.
                if ((rendFlags & 0x80) != 0) {
                    continue;
                }
                int scaleX = vertexData[p + 4];
                int scaleY = vertexData[p + 5];
                if (scaleX == 0 || scaleY == 0) {
                    continue;
                }
                Matrix m = null;
                int encXy = vertexData[p + 1];
                short ox = (short) (encXy >> 16);
                short oy = (short) (encXy & 0xFFFF);
                int pn = pntFlags >> 24 & 0xFF;
                int cPtr = pntFlags & 0xFFFFFF;
                // Each point is moved from the anchor to the prim origin, transformed, and stored
                // times 16; an x of 2.5 is stored as 40.
                if (hasIndices && pn > 0) {
                    m = FigurePart.tmpMatrixA;
                    this.buildPrimMatrix(order, m);
                    int anchor = palette[paletteIdx + 0];
                    short[] pointData = FigurePart.pointData;
                    int cPtrOff = (short) (anchor >> 16) - ox;
                    int aPtrOff = (short) (anchor & 0xFFFF) - oy;
                    float m00 = m.a;
                    float m01 = m.b;
                    float m02 = m.c;
                    float m10 = m.d;
                    float m11 = m.e;
                    float m12 = m.f;
                    int out = pntOff;
                    for (int j = 0; j < pn; j++) {
                        int pointX = pointData[cPtr + 0] + cPtrOff;
                        int pointY = pointData[cPtr + 1] + aPtrOff;
                        animData[out + 0] = (short) (int) ((pointX * m00 + pointY * m01 + m02) * 16f);
                        animData[out + 1] = (short) (int) ((pointX * m10 + pointY * m11 + m12) * 16f);
                        cPtr += 2;
                        out += 2;
                    }
                    mask2 |= 1 << pntOffMask;
                    pntOff += pn * 2;
                }
                int color = vertexData[p + 2];
                // A fully transparent prim emits no quad, but its points were already recorded
                // above.
                if ((color & 0xFF000000) == 0) {
                    continue;
                }
                // The matrix is built once per prim and shared by the point and quad steps.
                if (m == null) {
                    m = FigurePart.tmpMatrixA;
                    this.buildPrimMatrix(order, m);
                }
                int alpha = Drawing.applyAlpha(color, rendFlags & 0x1);
                int uIdx = head & 0xFFFF;
                int q = uIdx * 4 + 0;
                short uvx = frameUvs[q + 0];
                short uvy = frameUvs[q + 1];
                short width = frameUvs[q + 2];
                short height = frameUvs[q + 3];
                // The quad spans from minus the origin to minus the origin plus the frame size;
                // UVs are divided by texture size, so uvx 64 on a 256-wide texture gives 0.25.
                int cx = 0 - ox;
                int cy = 0 - oy;
                g.quadPCTxM(bufStart, m, cx, cy, cx + width, cy + height, (float) uvx / texW,
                        (float) uvy / texH, (float) (uvx + width) / texW, (float) (uvy + height) / texH,
                        alpha);
                bufStart += 4;
                // Frame index, alpha, origin and all six matrix entries determine the quad, so
                // they are what is hashed.
                crc = crcStep(crcTable, crc, uIdx);
                crc = crcStep(crcTable, crc, alpha);
                crc = crcStep(crcTable, crc, encXy);
                crc = crcStep(crcTable, crc, Float.floatToIntBits(m.a));
                crc = crcStep(crcTable, crc, Float.floatToIntBits(m.b));
                crc = crcStep(crcTable, crc, Float.floatToIntBits(m.c));
                crc = crcStep(crcTable, crc, Float.floatToIntBits(m.d));
                crc = crcStep(crcTable, crc, Float.floatToIntBits(m.e));
                crc = crcStep(crcTable, crc, Float.floatToIntBits(m.f));
            }
            // region Visibility mask and bounding box of the transformed points

            if (hasIndices) {
                // first is where the points start; first < pntOff means at least one point was
                // written, otherwise the previous box values stay.
                int j = hdr + 1;
                animData[hdr] = (short) mask2;
                int first = j + 4;
                if (first < pntOff) {
                    // Bounding box of all transformed points
                    int minX = animData[first];
                    int minY = animData[first + 1];
                    int maxX = minX;
                    int maxY = minY;
                    for (int k = first + 2; k < pntOff; ) {
                        short sx = animData[k++];
                        short sy = animData[k++];
                        minX = Math.min(minX, sx);
                        minY = Math.min(minY, sy);
                        maxX = Math.max(maxX, sx);
                        maxY = Math.max(maxY, sy);
                    }

                    // Write bounding box
                    animData[j++] = (short) minX;
                    animData[j++] = (short) minY;
                    animData[j++] = (short) maxX;
                    animData[j] = (short) maxY;
                }
            }

            // endregion

            int bufLen = bufStart - vertexStart;

            // bufLen counts vertices, four per quad; a frame with no quads leaves its triangleData
            // record unwritten.
            if (bufLen != 0) {
                int quadCount = bufLen / 4;
                // The index buffer built at the end of loadFigure is sized from this maximum.
                maxQuadCount = Math.max(quadCount, maxQuadCount);

                flushCount++;

                // Frames with identical geometry share the quads written first
                int slot = batch.put(crc, compOff);
                // A slot other than compOff is the record of an earlier frame with the same crc;
                // quad count and vertices are still compared, so a crc collision cannot share the
                // wrong geometry. On a match the record is copied and continue skips advancing
                // vertexStart, so the next frame overwrites these vertices.
                if (slot != compOff) {
                    int otherVertexCountAndIdx = triData[slot + 0];
                    int otherQuadCount = otherVertexCountAndIdx >> 24 & 0xFF;
                    // Subtracting indexA turns the stored start back into a position in g.
                    if (quadCount == otherQuadCount && g.compareRange(vertexStart, (otherVertexCountAndIdx & 0xFFFFFF) - indexA, otherQuadCount * 4)) {
                        reusedCount++;
                        reusedBytes += bufLen;
                        triData[compOff + 0] = otherVertexCountAndIdx;
                        triData[compOff + 1] = triData[slot + 1];
                        triData[compOff + 2] = triData[slot + 2];
                        continue;
                    }
                }

                // Quad count in the top 8 bits, so at most 255 quads per frame; absolute vertex
                // start in the low 24 bits.
                triData[compOff + 0] = quadCount << 24 | indexA + vertexStart;

                FloatBox bounds = FigurePart.tmpBounds;
                g.getBounds(bounds, vertexStart, bufLen);

                // Rounded outward to whole units and packed as signed 16-bit halves; left -3.2 and
                // top 4.7 give -4 and 4, packed as 0xFFFC0004.
                int l = (int) Math.floor(bounds.left);
                int t = (int) Math.floor(bounds.top);
                int r = (int) Math.ceil(bounds.right);
                int b = (int) Math.ceil(bounds.bottom);
                triData[compOff + 1] = l << 16 | t & 0xFFFF;
                triData[compOff + 2] = b & 0xFFFF | r << 16;
            }
            // Only kept frames advance here, so their vertices stay in g.
            vertexStart = bufStart;
        }

        return vertexStart;
    }

    /**
     * Folds the four bytes of value, high byte first, into a table-driven CRC.
     */
    private static int crcStep(int[] crcTable, int prev, int value) {
        prev = crcTable[(value >> 24 ^ prev) & 0xFF] ^ prev >>> 8;
        prev = prev >>> 8 ^ crcTable[(value >> 16 ^ prev) & 0xFF];
        prev = prev >>> 8 ^ crcTable[(value >> 8 ^ prev) & 0xFF];
        return prev >>> 8 ^ crcTable[(value >> 0 ^ prev) & 0xFF];
    }

    // -------------------------------------------------------------------------
    // Prim transform matrix
    // -------------------------------------------------------------------------

    private void buildPrimMatrix(int prim, Matrix out) {
        // Builds the prim's world matrix by composing its own scale, rotation and translation onto
        // its parent's, recursively up to the root.
        int[] vertexData = FigurePart.vertexData;
        int offset = prim * 10 + this.vertexOffset;
        int param = vertexData[offset + 0];
        // The top byte holds the parent prim index, read as signed; -1 marks a root prim.
        int index = param >> 24;
        int mask = param >> 16;
        // Fields are 16.16 fixed point; 98304 becomes 1.5.
        float scaleX = vertexData[offset + 4] / 65536f;
        float scaleY = vertexData[offset + 5] / 65536f;
        float angle = vertexData[offset + 6] / 65536f;
        float x = vertexData[offset + 8] / 65536f;
        // y is kept in field 7 and x in field 8.
        float y = vertexData[offset + 7] / 65536f;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        if (index == -1) {
            out.setRotationScale(cos, sin, scaleX, scaleY);
            out.setTranslation(x, y);
        } else {
            // The parent chain is resolved first, then the local matrix is multiplied onto it.
            this.buildPrimMatrix(index, out);
            // tmpMatrixB is filled only after the recursive call returns, so deeper levels that
            // also use it have finished.
            Matrix m = FigurePart.tmpMatrixB;
            m.setRotationScale(cos, sin, scaleX, scaleY);
            m.setTranslation(x, y);
            out.multiply(out, m);
            // 0x20 drops the inherited rotation, 0x40 the inherited scale
            if ((mask & 0x60) != 0) {
                // With only 0x20, scales are rebuilt from the combined matrix's column lengths and
                // the local angle is used; with only 0x40, the angle comes from the combined
                // matrix and local scales are used; with both, neither branch runs and local
                // rotation and scale are set.
                if ((mask & 0x40) == 0x00) {
                    scaleX = (float) Math.sqrt(out.a * out.a + out.d * out.d);
                    scaleY = (float) Math.sqrt(out.b * out.b + out.e * out.e);
                } else if ((mask & 0x20) == 0x00) {
                    angle = (float) Math.atan2(-out.b, out.e);
                    cos = (float) Math.cos(angle);
                    sin = (float) Math.sin(angle);
                }
                out.setRotationScale(cos, sin, scaleX, scaleY);
            }
        }
    }

    /**
     * Returns the bounding rect for the given frame in 16.16 fixed-point.
     */
    public final IntRect getFrameBounds(int frame) {
        // offsetY is the last frame index, so a larger frame shows the last one.
        frame = Math.min(frame, this.offsetY);

        int i = this.dataOffset + frame * 3;
        int packed2 = triangleData[i + 1];
        int packed3 = triangleData[i + 2];
        IntRect r = FigurePart.tmpRect;
        // Whole units become 16.16; packed2 0xFFFC0004 gives left -4 << 16 and top 4 << 16.
        r.left = (packed2 >> 16) << 16;
        r.top = (short) (packed2 & 0xFFFF) << 16;
        r.right = (packed3 >> 16) << 16;
        r.bottom = (short) (packed3 & 0xFFFF) << 16;
        return r;
    }

    /**
     * Returns the transformed bounding rect for the given frame in 16.16 fixed-point.
     */
    public final IntRect getTransformedBounds(int frame, Affine parent) {
        IntRect fb = this.getFrameBounds(frame);
        // The transform is written into the same shared rect that getFrameBounds returned.
        fb.setFromTransform(parent, fb.left, fb.top, fb.right, fb.bottom);
        return fb;
    }

    /**
     * Low half of field 0: the sprite sheet item the prim draws.
     */
    public final int getVertexIndex(int primIdx) {
        return vertexData[vertexOffset + primIdx * 10 + 0] & 0xFFFF;
    }

    /**
     * Field 1: origin x in the high half and origin y in the low half.
     */
    public final int getVertexData(int primIdx) {
        return vertexData[vertexOffset + primIdx * 10 + 1];
    }

    /**
     * Applies the first prim's curves at frame, then copies that prim's translation, rotation and
     * scales into out.
     */
    public final void fillFrameTransform(int frame, int renderOrder, Affine out) {
        int[] vd = FigurePart.vertexData;
        int off = this.vertexOffset + 0;
        int packed = vd[off + 9];
        int nCurves = (packed >> 24) & 0xFF;
        int curveStart = packed & 0xFFFFFF;
        if (nCurves > 0) {
            this.applyCurves(0, frame, nCurves, curveStart);
        }
        int scaleX = vd[off + 4];
        int scaleY = vd[off + 5];
        int rot = vd[off + 6];
        int x = vd[off + 8];
        int y = vd[off + 7];
        out.setTranslation(x, y);
        out.setRotationScale(rot, scaleX, scaleY);
    }

    /**
     * Maps the frame's point bounding box through xform; parts without point groups, frames past
     * the end, and frames whose mask is zero get a zero-size rect at the xform translation.
     */
    public final IntRect computeFrameRect(int frame, Affine xform) {
        IntRect result = FigurePart.tmpRect;

        if (this.indexInfo == 0 || frame >= this.frameCount) {
            result.set(xform.c, xform.f, xform.c, xform.f);
        } else {
            short[] animData = FigurePart.animData;
            // Same record offset that fillVertices used for this frame.
            int off = ((this.curveInfo >> 24 & 0xFF) * 2 + 5) * frame
                    + (this.curveInfo & 0xFFFFFF);

            int idx = off + 1;
            if (animData[off] == 0) {
                result.set(xform.c, xform.f, xform.c, xform.f);
            } else {
                // Stored values are in 1/16 units, so << 12 gives 16.16; 160 (10 units) becomes
                // 655360.
                int left = animData[idx++] << 12;
                int top = animData[idx++] << 12;
                int right = animData[idx++] << 12;
                int bottom = animData[idx] << 12;
                result.setFromTransform(
                        xform,
                        left, top, right, bottom
                );
            }
        }

        return result;
    }

    /**
     * Writes the frame's visible point outlines, transformed by xform, into buffers and sets
     * buffers.count to the number of groups written.
     */
    public final void fillFramePoints(Buffers buffers, int frame, Affine xform) {
        if (this.indexInfo == 0 || frame >= this.frameCount) {
            buffers.count = 0;
            return;
        }

        byte[] pointCounts = FigurePart.indexBytes;
        int countIdx = this.indexInfo & 0x00FFFFFF;
        // Read with a signed shift, so group counts up to 127 are read as positive.
        int groupCount = this.indexInfo >> 24;

        short[] animData = FigurePart.animData;
        int pointTotal = this.curveInfo >> 24 & 0xFF;
        int animOff = (pointTotal * 2 + 5) * frame + (this.curveInfo & 0x00FFFFFF);

        short visMask = animData[animOff];
        // Skips the mask and the four bounding box shorts to reach the first point.
        int idx = animOff + 1 + 4;

        // Room for every point plus four box ints and one closing point per group.
        int[] coords = buffers.getCoords(pointTotal * 2 + groupCount * 6);
        int[] groups = buffers.getGroups(groupCount);
        int coordsIdx = 0;

        int m00 = xform.a;
        int m01 = xform.b;
        int m02 = xform.c;
        int m10 = xform.d;
        int m11 = xform.e;
        int m12 = xform.f;

        int groupsIdx = 0;
        for (int k = 0; k < groupCount; k++) {
            // Bit k of the mask tells whether group k has points this frame; the animData pointer
            // is not advanced for hidden groups, matching fillVertices, which wrote none.
            if ((1 << k & visMask) == 0) {
                // A hidden group stores no points this frame, but its count is still skipped.
                countIdx++;
                continue;
            }

            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            // Each group is its bounding box followed by its points
            int pointIdx = coordsIdx + 4;
            byte vertCount = pointCounts[countIdx++];

            for (int i = 0; i < vertCount; i++) {
                int x = animData[idx++] << 12;
                int y = animData[idx++] << 12;

                int tx = FixedMath.multiply(m00, x) + FixedMath.multiply(m01, y) + m02;
                int ty = FixedMath.multiply(m10, x) + FixedMath.multiply(m11, y) + m12;
                // Shifting right by 12 undoes the earlier << 12.
                tx = tx >> 12;
                ty = ty >> 12;

                coords[pointIdx++] = tx;
                coords[pointIdx++] = ty;

                minX = Math.min(minX, tx);
                minY = Math.min(minY, ty);
                maxX = Math.max(maxX, tx);
                maxY = Math.max(maxY, ty);
            }

            // A group whose box has zero width or height is dropped: coordsIdx stays put, so the
            // next group overwrites its coordinates.
            if (minX != maxX && minY != maxY) {
                // The count includes the closing point, so 3 points give a count of 4.
                groups[groupsIdx++] = vertCount + 1 << 24 | coordsIdx;
                coords[coordsIdx + 0] = minX;
                coords[coordsIdx + 1] = minY;
                coords[coordsIdx + 2] = maxX;
                coords[coordsIdx + 3] = maxY;
                // Close the outline by repeating its first point
                coords[pointIdx] = coords[coordsIdx + 4];
                coords[pointIdx + 1] = coords[coordsIdx + 5];
                coordsIdx = pointIdx + 2;
            }
        }

        buffers.count = groupsIdx;
    }

    // -------------------------------------------------------------------------
    // Curve evaluation
    // -------------------------------------------------------------------------

    private int applyCurves(int prim, int frame, int count, int ptrIdx) {
        // Evaluates count curves for one prim at frame and writes each result into its vertexData
        // field, returning a bit mask of the properties written.
        short[] pointWeights = FigurePart.pointWeights;
        short[] curveValues = FigurePart.curveValues;
        int[] vertexData = FigurePart.vertexData;
        int vIdx = this.vertexOffset + prim * 10;
        byte[] curveBytes = FigurePart.curveBytes;
        int[] curveOffsets = FigurePart.curveOffsets;
        int mask = 0;
        for (int i = 0; i < count; i++) {
            // Read curve descriptor from pointWeights.
            int loc = pointWeights[ptrIdx++] & 0xFFFF;
            // Each curve descriptor takes three shorts in curveValues.
            int bits = loc * 3;
            short head = curveValues[bits++];
            int bOff = curveValues[bits++] & 0xFFFF;
            int vOff = curveValues[bits++] & 0xFFFF;
            // The low byte is the keyframe count and the high byte selects the property.
            int typeAndLen = head & 0xFF;
            int start = curveBytes[bOff] & 0xFF;
            int end = curveBytes[bOff + typeAndLen - 1] & 0xFF;
            // Clamp to the first or last keyframe.
            int out;
            // Frames before the first keyframe or after the last hold that keyframe's value.
            if (frame <= start) {
                out = curveOffsets[vOff];
            } else if (frame >= end) {
                out = curveOffsets[vOff + typeAndLen - 1];
            } else {
                // Binary search for surrounding keyframes.
                int lo = 0;
                // Reached only when start < frame < end, so the search always finds a keyframe
                // pair around frame.
                int hi = typeAndLen - 1;
                int mid = (lo + hi) / 2;
                while (true) {
                    int midVal = curveBytes[bOff + mid] & 0xFF;
                    if (frame < midVal) {
                        hi = mid;
                    } else if (frame >= (curveBytes[bOff + mid + 1] & 0xFF)) {
                        lo = mid;
                    } else {
                        int s = curveBytes[bOff + mid] & 0xFF;
                        int e = curveBytes[bOff + mid + 1] & 0xFF;
                        int sv = curveOffsets[vOff + mid];
                        int ev = curveOffsets[vOff + mid + 1];
                        // Linear interpolation in long to avoid overflow; keys at frames 10 and 20
                        // with values 0 and 65536 give 32768 at frame 15.
                        out = (int) (((long) (frame - s) * (ev - sv)) / (e - s)) + sv;
                        break;
                    }
                    mid = (lo + hi) / 2;
                }
            }
            // Write result into the appropriate vertex channel.
            int prop = head >> 8;
            mask |= 1 << prop;
            switch (prop) {
                case 0: {
                    vertexData[vIdx + 3] = out;
                    break;
                }
                case 1: {
                    vertexData[vIdx + 4] = out;
                    break;
                }
                case 2: {
                    vertexData[vIdx + 5] = out;
                    break;
                }
                case 3: {
                    vertexData[vIdx + 6] = FixedMath.toRadiansFixed(out);
                    break;
                }
                case 4: {
                    vertexData[vIdx + 8] = out;
                    break;
                }
                case 5: {
                    vertexData[vIdx + 7] = out;
                    break;
                }
                case 6: {
                    // A 16.16 value is mapped to 0..255; 65536 gives 255 and 32768 gives 127.
                    vertexData[vIdx + 2] = (vertexData[vIdx + 2] & 0x00FFFFFF) | (((out * 0xFF) >> 16) << 24);
                    break;
                }
                case 7: {
                    vertexData[vIdx + 2] = (vertexData[vIdx + 2] & 0xFF00FFFF) | (((out * 0xFF) >> 16) << 16);
                    break;
                }
                case 8: {
                    vertexData[vIdx + 2] = (vertexData[vIdx + 2] & 0xFFFF00FF) | (((out * 0xFF) >> 16) << 8);
                    break;
                }
                case 9: {
                    vertexData[vIdx + 2] = (vertexData[vIdx + 2] & 0xFFFFFF00) | (((out * 0xFF) >> 16) << 0);
                    break;
                }
                default:
                    break;
            }
        }
        return mask;
    }

    // -------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------

    public final void setPosition(int frame, int x, int y) {
        Affine transform = FigurePart.tmpAffine;
        transform.setIdentity();
        // Whole units are shifted into 16.16 fixed point.
        transform.setTranslation(x << 16, y << 16);
        this.applySectionTransform(frame, transform);
    }

    /**
     * Draws the given frame with the supplied transform.
     */
    public final void applySectionTransform(int frame, Affine batch) {
        // Frames past the last are clamped to it. The record's quad count times six gives the
        // index count, two triangles per quad, so 3 quads draw 18 indices; a frame with no quads
        // draws nothing.
        frame = Math.min(frame, this.offsetY);

        int i = this.dataOffset + frame * 3;
        int packed1 = triangleData[i + 0];
        int startOffset = packed1 & 0xFFFFFF;
        int vertCount = ((packed1 >> 24) & 0xFF) * 6;
        if (vertCount > 0) {
            this.drawSection(batch, startOffset, vertCount);
        }
    }

    /**
     * Draws a single quad of the first frame with the supplied transform.
     */
    public final void applyBaseTransform(int frame, int subIndex, Affine batch) {
        // offsetY is never negative, so this is always frame 0.
        int first = Math.min(0, this.offsetY);

        int i = this.dataOffset + first * 3;
        int packed1 = triangleData[i + 0];
        int startOffset = packed1 & 0xFFFFFF;
        // One quad: four vertices on from the frame start, drawn with six indices.
        this.drawSection(batch, startOffset + subIndex * 4, 6);
    }

    private void drawSection(Affine xform, int start, int count) {
        Texture texture = FigurePart.texture;
        // Sets transform, tint, texture and the shared index buffer, then draws count indices from
        // vertex start of this part's buffer.
        Gfx.setTransform(xform);
        Gfx.setColor(this.tint);

        Gfx.bindTexture(texture);
        Gfx.bindIndices(FigurePart.indexBuffer);

        Gfx.bindVertices(this.buffer, start);
        Gfx.drawElements(GLES20.GL_TRIANGLES, 0, count);
    }

    // -------------------------------------------------------------------------
    // Static accessors
    // -------------------------------------------------------------------------

    public static SpriteSheet getSheet() {
        return sheet;
    }

    public static FigurePart getSection(int idx) {
        return sections[idx];
    }

    /**
     * Returns the number of parts covered by group idx: last run's start plus length minus the
     * first run's start. Runs starting at 10 (length 4) and 14 (length 3) give 7.
     */
    private static int getSectionFrameCount(int idx) {
        int i = sectionIndex[idx];
        int idx1 = i & 0xFFFF;
        int first = getSectionStart(idx1);
        int i1 = sectionTable[(i >> 16) + idx1 - 1];
        return (i1 >> 16) + (i1 & 0xFFFF) - 1 - first + 1;
    }

    /**
     * Run length in the high half of the sectionTable entry.
     */
    public static int getSectionLength(int idx) {
        int packed = sectionTable[idx];
        return packed >> 16;
    }

    /**
     * First part index in the low half of the sectionTable entry.
     */
    public static int getSectionStart(int idx) {
        int packed = sectionTable[idx];
        return packed & 0xFFFF;
    }

    // -------------------------------------------------------------------------
    // loadFigure
    // -------------------------------------------------------------------------

    public static void loadFigure() {
        sheet = SpriteSheet.findSheet("figure");
        Image frame = sheet.getFrame(0);
        texture = frame.getTexture();

        DataReader loader = Platform.loadAsset("figures");
        // Skips a header whose length in shorts comes first.
        loader.skip(loader.readUnsignedShort() * 2);
        loader.resetBits();
        pointData = loader.readShortArray();
        // Two ints per sheet frame; frames not listed in the asset keep zero anchor and zero
        // points.
        palette = new int[sheet.frameCount() * 2];
        int cnt = loader.readUnsignedShort();
        int dataOffset = 0;
        for (int i = 0; i < cnt; i++) {
            int idx = loader.readUnsignedShort();
            palette[idx * 2] = loader.readInt();

            boolean extraData = loader.readBit();
            if (!extraData) {
                continue;
            }

            int cnt2 = loader.readByte();
            // A count of 3 at offset 10 gives 0x0300000A; offset advances by two shorts per point.
            palette[idx * 2 + 1] = cnt2 << 24 | dataOffset;
            dataOffset += cnt2 * 2;
        }

        int vCnt = loader.readInt();
        int pCnt = loader.readInt();
        int wCnt = loader.readInt();

        triangleData = new int[vCnt * 3];
        vertexData = new int[pCnt * 10];
        pointWeights = new short[wCnt];

        curveBytes = loader.readByteArray();
        curveOffsets = loader.readIntArray();

        int cnt3 = loader.readUnsignedShort();
        curveValues = new short[cnt3 * 3];
        loader.readShorts(curveValues, 0, cnt3 * 3);

        // Each part takes its offsets from the running totals before its own data is added.
        FigurePart[] parts = new FigurePart[cnt = loader.readUnsignedShort()];
        for (int i = 0; i < cnt; i++) {
            FigurePart d = new FigurePart();
            d.id = (short) i;
            d.dataOffset = vertexTotal;
            d.vertexOffset = vertexCount;
            d.weightOffset = weightTotal;
            if (loader.readBit()) {
                d.offsetX = (short) loader.readUnsignedByte();
                d.offsetY = (short) loader.readUnsignedByte();
                d.offsetZ = (short) loader.readUnsignedByte();
            }
            // With no optional bytes, offsetY is 0 and the part has one frame.
            d.frameCount = (short) (d.offsetY + 1);

            if (loader.readBit()) {
                int cnt4 = loader.readUnsignedShort();
                loader.readShorts(pointWeights, d.weightOffset, cnt4);
                weightTotal += cnt4;
            }

            int animCount = 0;
            int animCount2 = 0;
            int offset = d.weightOffset;
            int[] paletteLocal = palette;
            int[] vertexDataLocal = vertexData;
            int i1 = loader.readUnsignedShort();
            int i2 = d.vertexOffset;
            for (int i0 = 0; i0 < i1; i0++) {
                int ti = -1;
                int rendFlags = 0;
                int color = -1;
                int depth = 0;
                int scaleX = 65536;
                int scaleY = 65536;
                int rot = 0;
                int x = 0;
                int y = 0;

                // Ten flag bits say which optional prim fields follow; absent fields keep the
                // defaults above (root parent, opaque white, unit scale).
                int vField2Flags = loader.readBits(10);
                if ((vField2Flags & 0x1) != 0) {
                    ti = loader.readByte();
                }
                if ((vField2Flags & 0x2) != 0) {
                    rendFlags = loader.readUnsignedByte();
                }
                int item = loader.readUnsignedShort();
                int originX = loader.readShort();
                int originY = loader.readShort();
                if ((vField2Flags & 0x4) != 0) {
                    color = loader.readInt();
                }
                if ((vField2Flags & 0x8) != 0) {
                    depth = loader.readByte() << 16;
                }
                if ((vField2Flags & 0x10) != 0) {
                    scaleX = loader.readInt();
                }
                if ((vField2Flags & 0x20) != 0) {
                    scaleY = loader.readInt();
                }
                if ((vField2Flags & 0x40) != 0) {
                    rot = loader.readInt();
                }
                if ((vField2Flags & 0x80) != 0) {
                    x = loader.readInt();
                }
                if ((vField2Flags & 0x100) != 0) {
                    y = loader.readInt();
                }

                // Packs the prim into its ten-int record; field 9 stays zero, meaning no curves,
                // unless flag 0x200 is set.
                vertexDataLocal[i2 + 0] = ti << 24 | rendFlags << 16 | item;
                vertexDataLocal[i2 + 1] = originX << 16 | (originY & 0xFFFF);
                vertexDataLocal[i2 + 2] = color;
                vertexDataLocal[i2 + 3] = depth;
                vertexDataLocal[i2 + 4] = scaleX;
                vertexDataLocal[i2 + 5] = scaleY;
                vertexDataLocal[i2 + 6] = FixedMath.toRadiansFixed(rot);
                vertexDataLocal[i2 + 8] = x;
                vertexDataLocal[i2 + 7] = y;

                if ((vField2Flags & 0x200) != 0) {
                    int cnt4 = loader.readByte();
                    // Curve count in the top byte, pointWeights offset in the low 24 bits.
                    vertexDataLocal[i2 + 9] = cnt4 << 24 | offset;
                    offset += cnt4;
                }

                if ((rendFlags & 0x10) == 0) {
                    int pointCnt = paletteLocal[item * 2 + 1] >> 24 & 0xFF;
                    // Adds 1 for any positive count: for 3, -3 >> 31 is -1 and & 1 gives 1.
                    animCount += -pointCnt >> 31 & 1;
                    animCount2 += pointCnt;
                }

                i2 += 10;
            }
            d.primCount = (short) i1;

            // Parts without points keep indexInfo and curveInfo at zero, which the point methods
            // treat as no data.
            if (animCount > 0) {
                d.indexInfo = animCount << 24 | indexTotal;
                d.curveInfo = animCount2 << 24 | animTotal;
            }

            // Three triangleData ints and one animData record per frame.
            vertexTotal += d.frameCount * 3;
            vertexCount += i1 * 10;
            indexTotal += animCount;
            animTotal += (animCount2 * 2 + 5) * d.frameCount;
            parts[i] = d;
        }

        indexBytes = new byte[indexTotal];
        animData = new short[animTotal];
        // Each run assigns its index as sectionId to the next run-length parts in order.
        sectionTable = new int[cnt = loader.readUnsignedShort()];
        for (int i = 0, n = 0; i < cnt; i++) {
            int i1 = loader.readUnsignedShort();
            sectionTable[i] = i1 << 16 | n;

            for (int j = 0; j < i1; j++) {
                parts[n++].sectionId = (short) i;
            }
        }

        // Each group records how many runs it covers and where they start.
        sectionIndex = new int[cnt = loader.readUnsignedShort()];
        for (int i = 0, n = 0; i < cnt; i++) {
            int i1 = loader.readUnsignedShort();
            sectionIndex[i] = i1 << 16 | n;
            n += i1;
        }

        sections = parts;
        loader.close();

        String renderer = Gfx.getRenderer();
        // On renderers with these names, one buffer per group is built instead of one shared
        // buffer.
        if (renderer.startsWith("Adreno 2") || renderer.startsWith("Adreno (TM) 2")) {
            FigurePart.useSharedBuffer = false;
        }

        // All parts are baked into one GeometryData and uploaded as one buffer.
        if (FigurePart.useSharedBuffer) {
            int length = FigurePart.sections.length;
            int quadTotal = 0;
            int frameTotal = 0;
            for (int n = 0; n < length; n++) {
                FigurePart d = FigurePart.sections[n];
                short frames = d.frameCount;
                quadTotal += d.primCount * frames;
                frameTotal += frames;
            }
            GeometryData g = new GeometryData();
            // Every prim of every frame as a quad is an upper bound; skipped prims and reused
            // frames only shrink the result.
            g.init(quadTotal * 4, 0x242);
            batch = new IntIntHashMap(frameTotal, 50);
            int offset = 0;
            for (int n = 0; n < length; n++) {
                // Each call continues where the previous part ended, so stored starts are offsets
                // into the shared buffer.
                offset = FigurePart.sections[n].fillVertices(g, offset, 0, true);
            }
            // batch is needed only while frames are filled.
            batch = null;
            (FigurePart.sharedBuffer = Gfx.createVertexBuffer(offset, 0x242, false)).upload(g, 0, 0, offset);
            g.release();
            for (int n = 0; n < length; n++) {
                FigurePart.sections[n].buffer = FigurePart.sharedBuffer;
            }
        } else {
            // One buffer per section group
            int length = FigurePart.sectionIndex.length;
            // Sizes the GeometryData and map to fit the largest running totals over the groups.
            int szMax = 0;
            int nMax = 0;
            int sz = 0;
            int frames = 0;
            for (int n = 0, i = 0; n < length; n++) {
                int len = FigurePart.getSectionFrameCount(n);
                for (int j = 0; j < len; j++, i++) {
                    FigurePart d = FigurePart.sections[i];
                    short frameCount = d.frameCount;
                    sz += d.primCount * frameCount;
                    frames += frameCount;
                }
                szMax = Math.max(szMax, sz);
                nMax = Math.max(nMax, frames);
            }
            GeometryData g = new GeometryData();
            g.init(szMax * 4, 0x242);

            batch = new IntIntHashMap(nMax, 50);
            // Each group starts at vertex 0 with a cleared map, so reuse happens only within a
            // group and starts are offsets into that group's buffer.
            for (int n = 0, i = 0; n < length; n++) {
                batch.clear();
                int offset = 0;
                int len = FigurePart.getSectionFrameCount(n);
                for (int iOff = 0; iOff < len; iOff++) {
                    FigurePart section = FigurePart.sections[i + iOff];
                    offset = section.fillVertices(g, offset, 0, true);
                }
                VertexBuffer vb = Gfx.createVertexBuffer(offset, 0x242, false);
                vb.upload(g, 0, 0, offset);
                for (int iOff = 0; iOff < len; iOff++) {
                    FigurePart.sections[i + iOff].buffer = vb;
                }
                i += len;
            }
            g.release();

            batch = null;
        }

        // Built last, once maxQuadCount has seen every kept frame.
        FigurePart.indexBuffer = Drawing.getCircleMesh(FigurePart.maxQuadCount);
    }

    // -------------------------------------------------------------------------
    // remapPalette
    // -------------------------------------------------------------------------

    public static void remapPalette(int packed, int[] colorMap, int count) {
        FigurePart d;

        // First part index of group 25's first run.
        int start = FigurePart.getSectionStart(sectionIndex[25] & 0xFFFF);
        int len = FigurePart.getSectionFrameCount(25);
        int frameTotal = 0;
        int szMax = 0;
        for (int n = 0, i = start; n < len; n++, i++) {
            d = sections[i];
            int[] paletteLocal = palette;
            int[] vertexDataLocal = vertexData;
            for (int i2 = d.vertexOffset, i0 = 0; i0 < d.primCount; i0++, i2 += 10) {
                for (int j = 0; j < count; j++) {
                    // Rereading field 0 for each triple means a later triple can match a prim
                    // already changed by an earlier one.
                    int item = vertexDataLocal[i2 + 0];

                    if ((item & 0xFFFF) == colorMap[j * 3 + 0]) {
                        int mapIdx = colorMap[j * 3 + 1];
                        int mapOffset = colorMap[j * 3 + 2] & 0xFFFFFF;

                        int anchor = paletteLocal[mapIdx * 2 + 0];

                        vertexDataLocal[i2 + 0] = item & 0xFFFF0000 | mapIdx;
                        // Keeps the alpha byte and replaces red, green and blue with the low 24
                        // bits of the triple.
                        vertexDataLocal[i2 + 2] &= 0xFF000000;
                        vertexDataLocal[i2 + 2] |= mapOffset;

                        vertexDataLocal[i2 + 1] = anchor;
                    }
                }
            }

            short frames = d.frameCount;
            szMax += d.primCount * frames;
            frameTotal += frames;
        }

        batch = new IntIntHashMap(frameTotal, 50);
        GeometryData g = new GeometryData();
        g.init(szMax * 4, 0x242);
        d = sections[start];

        // Vertex start of the group's first frame; new starts are offset from it, so the rebuilt
        // vertices replace that range.
        int i = triangleData[d.dataOffset + 0] & 0xFFFFFF;

        int iOff = 0;
        for (int n = 0; n < len; n++) {
            d = sections[start + n];
            // singleBuffer is false, so indexBytes and animData keep their existing point records.
            iOff = d.fillVertices(g, iOff, i, false);
        }

        // Parts of one group share a buffer in both load paths, so the last part's buffer is the
        // group's.
        d.buffer.upload(g, 0, i, iOff);

        batch = null;

        g.release();
    }
}
