/*
 * Wraps a natively allocated vertex buffer known by an int handle. init must run first: it records
 * the vertex count, format and per-vertex stride, computes attribute byte offsets from the
 * format's nibbles, and allocates stride × count bytes. resize and release change or free that
 * block. The remaining methods pass the handle to native code that writes vertices or quads,
 * compares ranges, reports bounds, exposes the bytes as a ByteBuffer, or issues fan and quad
 * draws.
 */
package mojo;

import java.nio.ByteBuffer;

import net.brinevio.reaper.game.FloatBox;
import net.brinevio.reaper.game.Matrix;

public final class GeometryData
{

	/**
	 * Shared by every instance as the scratch output of Bounds, so concurrent getBounds calls on
	 * different threads would overwrite each other.
	 */
	private static final float tmpBounds[] = new float[4];
	private int size, format, stride, offsets[], handle;

	public GeometryData()
	{
	}

	public final void init(int n, int fmt)
	{
		size = n;
		format = fmt;
		stride = AssetLoader.vertexSize(fmt);
		// Offsets are byte positions of successive attributes. Every step except the second scales
		// the nibble by 4. For example, nibbles 2, 4, 2, 0, 0 give offsets 0, 8, 12, 20, 20, 20.
		offsets = (new int[] { 0, 4 * AssetLoader.nibble(fmt, 0), 0, 0, 0, 0 });
		offsets[2] = offsets[1] + AssetLoader.nibble(fmt, 1);
		offsets[3] = offsets[2] + 4 * AssetLoader.nibble(fmt, 2);
		offsets[4] = offsets[3] + 4 * AssetLoader.nibble(fmt, 3);
		offsets[5] = offsets[4] + 4 * AssetLoader.nibble(fmt, 4);
		int i = stride * size;
		handle = Alloc(i);
	}

	public final void resize(int n)
	{
		size = n;
		// The handle is replaced with what Realloc returns, so any earlier handle value must not
		// be reused.
		handle = Realloc(handle, stride * size);
	}

	public final void release()
	{
		// The size check makes a second release a no-op. Afterwards size and handle are both 0.
		if(size != 0)
		{
			Release(handle);
			size = 0;
			handle = 0;
		}
	}

	public final boolean compareRange(int i, int j, int k)
	{
		// Vertex indices become byte offsets. For example, with a stride of 20, index 3 becomes
		// 60.
		i *= stride;
		j *= stride;
		k *= stride;
		return Compare(handle, i, j, k) == 0;
	}

	public final ByteBuffer getBuffer()
	{
		// The buffer spans exactly size × stride bytes.
		return Buffer(handle, size * stride);
	}

	public final void getBounds(FloatBox rect, int n, int l)
	{
		float temp[] = tmpBounds;
		// Native code fills temp as left, top, right, bottom, which are then copied into rect in
		// that order.
		Bounds(handle, n, stride, l, temp);
		rect.left = temp[0];
		rect.top = temp[1];
		rect.right = temp[2];
		rect.bottom = temp[3];
	}

	public final void vertexP(int n, float f1, float f2)
	{
		VertexP(handle, n, f1, f2);
	}

	public final void vertexPT(int n, float f1, float f2, float f3, float f4)
	{
		VertexPT(handle, n, f1, f2, f3, f4);
	}

	public final void quadPT(int n, float poly0, float poly1, float poly2, float poly3, float uv0, float uv1, float uv2, float uv3)
	{
		QuadPT(handle, n, poly0, poly1, poly2, poly3, uv0, uv1, uv2, uv3);
	}

	public final void quadPCTxRT(int n, float c1, float c2, float poly0, float hw, float hh, 
		float poly1, float poly2, float poly3, float uv0, float uv1, float uv2, float uv3, int color)
	{
		QuadPCTxRT(handle, n, c1, c2, poly0, hw, hh, poly1, poly2, poly3, uv0, uv1, uv2, uv3, color);
	}

	public final void quadPCTxSRT(int n, float c1, float c2, float sx, float sy, float poly0, float hw, 
            float hh, float poly1, float poly2, float poly3, float uv0, float uv1, float uv2, float uv3, int color)
	{
		QuadPCTxSRT(handle, n, c1, c2, sx, sy, poly0, hw, hh, poly1, poly2, poly3, uv0, uv1, uv2, uv3, color);
	}

	public final void quadPCTxM(int n, Matrix mat, float poly0, float poly1, float poly2, float poly3,
            float uv0, float uv1, float uv2, float uv3, int color)
	{
            // The matrix fields are passed in the order a, d, b, e, c, f to match the native
            // parameters scaleX, skewY, skewX, scaleY, transX, transY.
            QuadPCTxM(handle, n, mat.a, mat.d, mat.b, mat.e, mat.c, mat.f, poly0, poly1, poly2, poly3, uv0, uv1, uv2, uv3, color);
	}

	public final void drawFan(int n, int l)
	{
		Fan(handle, n, l);
	}

	public final void drawQuads(int n, int l)
	{
		Quads(handle, n, l);
	}

	private static native int Alloc(int i);

	private static native void Bounds(int i, int j, int k, int l, float bounds[]);

	public static native ByteBuffer Buffer(int i, int j);

	private static native int Compare(int i, int j, int k, int l);

	private static native void Fan(int i, int j, int k);

	private static native void QuadPCTxM(int i, int j, float mscaleX, float mskewY, float mskewX, float mscaleY, float mtransX, float mtransY, float p1, float p2, float p3, float p4, float uv1, float uv2, float uv3, float uv4, int c);

	private static native void QuadPCTxRT(int i, int j, float p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, float uv1, float uv2, float uv3, float uv4, int i1);

	private static native void QuadPCTxSRT(int i, int j, float p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, float p9, float p10, float uv1, float uv2, float uv3, float uv4, int i1);

	private static native void QuadPT(int i, int j, float p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8);

	private static native void Quads(int i, int j, int k);

	private static native int Realloc(int i, int j);

	private static native void Release(int i);

	private static native void VertexP(int i, int j, float f, float f1);

	private static native void VertexPT(int i, int j, float f, float f1, float f2, float f3);
}
