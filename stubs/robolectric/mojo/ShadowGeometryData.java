// Stand-in for libmojo, the engine's native library (a device library): the natives of
// mojo.GeometryData in plain Java.
package mojo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * libmojo's vertex blocks in plain Java: each handle names a direct buffer. Layouts: format 2 is
 * x, y (8 bytes); 514 is x, y, u, v (16); 578 is x, y, r g b a bytes, u, v (20); indices are u16.
 * A quad's vertices are top-left, top-right, bottom-left, bottom-right (triangle-strip order).
 */
@Implements(value = GeometryData.class, isInAndroidSdk = false)
public class ShadowGeometryData {
  private static final ArrayList<ByteBuffer> blocks = new ArrayList<>();
  private static final int[] QUAD = {0, 1, 2, 2, 1, 3};

  static {
    // Handle 0, which a released GeometryData keeps, names an empty block.
    blocks.add(ByteBuffer.allocateDirect(0));
  }

  @Implementation
  protected static synchronized int Alloc(int bytes) {
    blocks.add(ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder()));
    return blocks.size() - 1;
  }

  @Implementation
  protected static synchronized int Realloc(int handle, int bytes) {
    ByteBuffer old = blocks.get(handle);
    ByteBuffer grown = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    for (int i = 0, n = Math.min(bytes, old.capacity()); i < n; i++) grown.put(i, old.get(i));
    blocks.set(handle, grown);
    return handle;
  }

  @Implementation
  protected static synchronized void Release(int handle) {
    blocks.set(handle, ByteBuffer.allocateDirect(0));
  }

  @Implementation
  protected static synchronized ByteBuffer Buffer(int handle, int bytes) {
    ByteBuffer b = blocks.get(handle).duplicate().order(ByteOrder.nativeOrder());
    b.limit(bytes);
    return b;
  }

  @Implementation
  protected static int Compare(int handle, int a, int b, int n) {
    ByteBuffer d = block(handle);
    for (int i = 0; i < n; i++) {
      int diff = d.get(a + i) - d.get(b + i);
      if (diff != 0) return diff;
    }
    return 0;
  }

  @Implementation
  protected static void Bounds(int handle, int first, int stride, int count, float[] out) {
    ByteBuffer d = block(handle);
    out[0] = out[1] = Float.MAX_VALUE;
    out[2] = out[3] = -Float.MAX_VALUE;
    for (int i = 0; i < count; i++) {
      float x = d.getFloat((first + i) * stride), y = d.getFloat((first + i) * stride + 4);
      out[0] = Math.min(out[0], x);
      out[1] = Math.min(out[1], y);
      out[2] = Math.max(out[2], x);
      out[3] = Math.max(out[3], y);
    }
  }

  @Implementation
  protected static void VertexP(int handle, int i, float x, float y) {
    block(handle).putFloat(i * 8, x).putFloat(i * 8 + 4, y);
  }

  @Implementation
  protected static void VertexPT(int handle, int i, float x, float y, float u, float v) {
    block(handle).putFloat(i * 16, x).putFloat(i * 16 + 4, y).putFloat(i * 16 + 8, u).putFloat(i * 16 + 12, v);
  }

  @Implementation
  protected static void QuadPT(int handle, int i, float l, float t, float r, float b,
      float u0, float v0, float u1, float v1) {
    VertexPT(handle, i, l, t, u0, v0);
    VertexPT(handle, i + 1, r, t, u1, v0);
    VertexPT(handle, i + 2, l, b, u0, v1);
    VertexPT(handle, i + 3, r, b, u1, v1);
  }

  /** Quad through x' = a*x + b*y + c, y' = d*x + e*y + f, given column by column. */
  @Implementation
  protected static void QuadPCTxM(int handle, int i, float a, float d, float b, float e, float c,
      float f, float l, float t, float r, float bottom, float u0, float v0, float u1, float v1,
      int argb) {
    float[] xs = {l, r, l, r}, ys = {t, t, bottom, bottom};
    float[] us = {u0, u1, u0, u1}, vs = {v0, v0, v1, v1};
    for (int k = 0; k < 4; k++) {
      vertex578(handle, i + k, a * xs[k] + b * ys[k] + c, d * xs[k] + e * ys[k] + f, us[k], vs[k], argb);
    }
  }

  /** Rotated by (cos, sin), then moved to (x, y). */
  @Implementation
  protected static void QuadPCTxRT(int handle, int i, float x, float y, float cos, float sin,
      float l, float t, float r, float b, float u0, float v0, float u1, float v1, int argb) {
    QuadPCTxM(handle, i, cos, sin, -sin, cos, x, y, l, t, r, b, u0, v0, u1, v1, argb);
  }

  /** Scaled by (sx, sy), rotated by (cos, sin), then moved to (x, y). */
  @Implementation
  protected static void QuadPCTxSRT(int handle, int i, float x, float y, float cos, float sin,
      float sx, float sy, float l, float t, float r, float b, float u0, float v0, float u1,
      float v1, int argb) {
    QuadPCTxM(handle, i, cos * sx, sin * sx, -sin * sy, cos * sy, x, y, l, t, r, b, u0, v0, u1, v1, argb);
  }

  /** count u16 indices from slot start, two triangles (0 1 2, 2 1 3) per quad of 4 vertices. */
  @Implementation
  protected static void Quads(int handle, int start, int count) {
    ByteBuffer d = block(handle);
    for (int k = start; k < start + count; k++) d.putShort(k * 2, (short) (k / 6 * 4 + QUAD[k % 6]));
  }

  /** count u16 indices from slot start: the fan around vertex 0 as separate triangles. */
  @Implementation
  protected static void Fan(int handle, int start, int count) {
    ByteBuffer d = block(handle);
    for (int k = start; k < start + count; k++) d.putShort(k * 2, (short) (k % 3 == 0 ? 0 : k / 3 + k % 3));
  }

  private static void vertex578(int handle, int i, float x, float y, float u, float v, int argb) {
    ByteBuffer d = block(handle);
    int at = i * 20;
    d.putFloat(at, x).putFloat(at + 4, y);
    d.put(at + 8, (byte) (argb >> 16)).put(at + 9, (byte) (argb >> 8)).put(at + 10, (byte) argb).put(at + 11, (byte) (argb >> 24));
    d.putFloat(at + 12, u).putFloat(at + 16, v);
  }

  private static synchronized ByteBuffer block(int handle) {
    return blocks.get(handle);
  }
}
