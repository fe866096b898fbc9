/*
 * Holds one set of drawing state shared by all instances in static fields and sends only the
 * changed parts to the GPU. Each setter records a change as a bit in the instance's dirtyFlags,
 * and commit applies the marked parts through applyFlags and then clears them. prepare enables
 * this instance's program and marks the offset, colour, texture and shader bits, plus the overlay
 * bit when one is set, so state already held statically reaches a program that was just switched
 * to. The matrix uniform is rebuilt from scale, offset, the selected transform and uvMatrix.
 */
package mojo;

import net.brinevio.reaper.game.Affine;
import net.brinevio.reaper.game.Matrix;
import net.brinevio.reaper.game.Matrix3D;
import net.brinevio.reaper.game.Matrix4;

public abstract class GraphicsState {
	private static final int DIRTY_OFFSET = 1;
	private static final int DIRTY_COLOR = 2;
	private static final int DIRTY_TEXTURE = 4;
	private static final int DIRTY_SHADER = 0x200000;
	private static final int DIRTY_OVERLAY = 0x400000;

	/**
	 * Static, so a value set through one instance is the one any other instance uploads on its
	 * next commit.
	 */
	private static int color;
	private static float offsetX, offsetY, scale;
	/**
	 * Points at whichever of worldMatrix, transformA or transformB the last transform setter
	 * filled.
	 */
	private static Matrix4 currentMatrix;
	private static int shaderParam;

	private static final Matrix4 worldMatrix = new Matrix4();
	private static final Matrix4 transformA = new Matrix4();
	private static final Matrix4 transformB = new Matrix4();
	private static final Matrix4 uvMatrix = new Matrix4();
	private static final Matrix4 resultMatrix = new Matrix4();

	protected static Texture texture;
	protected static VertexBuffer overlay;
	private static VertexBuffer shader;

	protected GlShaderProgram renderer;
	/**
	 * Bits still to upload; they are sent only to this instance's renderer.
	 */
	protected int dirtyFlags;

	public GraphicsState() {
		scale = 1f;
		currentMatrix = worldMatrix;
		dirtyFlags = DIRTY_OFFSET | DIRTY_COLOR | DIRTY_TEXTURE | 0x100000 | DIRTY_SHADER;
	}

	public void onReset() {
	}

	public void prepare() {
		renderer.enable();
		dirtyFlags |= DIRTY_SHADER | DIRTY_OFFSET | DIRTY_COLOR | DIRTY_TEXTURE;
		if (overlay != null) {
			dirtyFlags |= DIRTY_OVERLAY;
		}
	}

	public final void flush() {
		renderer.disable();
	}
	
	public final void commit() {
		// When nothing is marked, applyFlags is skipped, so repeated commits cost nothing.
		if (dirtyFlags != 0) {
			applyFlags(dirtyFlags);
			dirtyFlags = 0;
		}
	}

	protected void applyFlags(int flags) {
		if ((flags & DIRTY_OVERLAY) != 0) {
			GlShaderProgram.bindIndexBuffer(overlay);
		}
		if ((flags & DIRTY_SHADER) != 0) {
			renderer.bindVertexBuffer(shader, shaderParam);
		}
		if ((flags & DIRTY_OFFSET) != 0) {
			float sx = scale;
			float tx = offsetX, ty = offsetY;
			Matrix4 view = currentMatrix;
			// Only the top three rows of the selected transform are read: rows 0 and 1 are
			// multiplied by scale and get offsetX and offsetY added to their translation, row 2 is
			// used as is, and the bottom row is taken as 0 0 0 1.
			float m00 = sx * view.m00, m01 = sx * view.m01, m02 = sx * view.m02, m03 = sx * view.m03 + tx;
			float m10 = sx * view.m10, m11 = sx * view.m11, m12 = sx * view.m12, m13 = sx * view.m13 + ty;
			float n00 = view.m20, n01 = view.m21, n02 = view.m22, n03 = view.m23;
			Matrix4 mvp = uvMatrix;
			// uvMatrix is the left factor, result = uvMatrix x transform, so the matrix set by
			// setOrtho or setTextureMatrix acts on each vertex after the transform.
			float r00 = mvp.m00 * m00 + mvp.m01 * m10 + mvp.m02 * n00, r01 = mvp.m00 * m01 + mvp.m01 * m11 + mvp.m02 * n01;
			float r02 = mvp.m00 * m02 + mvp.m01 * m12 + mvp.m02 * n02, r03 = mvp.m00 * m03 + mvp.m01 * m13 + mvp.m02 * n03 + mvp.m03;
			float r10 = mvp.m10 * m00 + mvp.m11 * m10 + mvp.m12 * n00, r11 = mvp.m10 * m01 + mvp.m11 * m11 + mvp.m12 * n01;
			float r12 = mvp.m10 * m02 + mvp.m11 * m12 + mvp.m12 * n02, r13 = mvp.m10 * m03 + mvp.m11 * m13 + mvp.m12 * n03 + mvp.m13;
			float r20 = mvp.m20 * m00 + mvp.m21 * m10 + mvp.m22 * n00, r21 = mvp.m20 * m01 + mvp.m21 * m11 + mvp.m22 * n01;
			float r22 = mvp.m20 * m02 + mvp.m21 * m12 + mvp.m22 * n02, r23 = mvp.m20 * m03 + mvp.m21 * m13 + mvp.m22 * n03 + mvp.m23;
			float r30 = mvp.m30 * m00 + mvp.m31 * m10 + mvp.m32 * n00, r31 = mvp.m30 * m01 + mvp.m31 * m11 + mvp.m32 * n01;
			float r32 = mvp.m30 * m02 + mvp.m31 * m12 + mvp.m32 * n02, r33 = mvp.m30 * m03 + mvp.m31 * m13 + mvp.m32 * n03 + mvp.m33;
			Matrix4 result = resultMatrix;
			result.m00 = r00; result.m01 = r01; result.m02 = r02; result.m03 = r03;
			result.m10 = r10; result.m11 = r11; result.m12 = r12; result.m13 = r13;
			result.m20 = r20; result.m21 = r21; result.m22 = r22; result.m23 = r23;
			result.m30 = r30; result.m31 = r31; result.m32 = r32; result.m33 = r33;
			// Uniform slot 0 takes the matrix, slot 1 the colour and slot 2 the texture.
			renderer.setUniformMatrix(0, result);
		}
		if ((flags & DIRTY_COLOR) != 0) {
			int argb = color;
			// Unpacks ARGB into floats from 0 to 1, sent as r, g, b, a: 0x80FF0000 gives r 1, g 0,
			// b 0 and a 128/255, about 0.5.
			float a = ((argb >> 24) & 0xFF) / 255f, r = ((argb >> 16) & 0xFF) / 255f;
			float g = ((argb >> 8 ) & 0xFF) / 255f, b = ((argb     ) & 0xFF) / 255f;
			renderer.setUniformVec4(1, r, g, b, a);
		}
		if ((flags & DIRTY_TEXTURE) != 0) {
			renderer.bindTexture(2, texture);
		}
	}

	public final void setColor(int newColor) {
		// The comparison is against the static value, so setting a colour that is already held
		// does not mark the bit again.
		if (color != newColor) {
			dirtyFlags |= DIRTY_COLOR;
			color = newColor;
		}
	}

	public void setTexture(Texture newTexture) {
		if (texture != newTexture) {
			dirtyFlags |= DIRTY_TEXTURE;
			texture = newTexture;
		}
	}
	
	public final void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
		scale = 1f;
		dirtyFlags |= DIRTY_OFFSET;
	}

	public final void setTranslation(float x, float y) {
		Matrix4 world = worldMatrix;
		world.m03 = x;
		world.m13 = y;
		// Only the translation column of worldMatrix is written; its other entries keep what they
		// held.
		currentMatrix = world;
		dirtyFlags |= DIRTY_OFFSET;
	}
	
	public final void setTransformShort(Affine mtx) {
		Matrix4 result = transformA;
		// Affine entries are 16.16 fixed point, so 0x18000 / 65536 is 1.5. Only the six 2D entries
		// are written, so m02, m12 and row 2 keep their earlier values.
		result.m00 = mtx.a / 65536f;
		result.m01 = mtx.b / 65536f;
		result.m03 = mtx.c / 65536f;
		result.m10 = mtx.d / 65536f;
		result.m11 = mtx.e / 65536f;
		result.m13 = mtx.f / 65536f;
		currentMatrix = result;
		dirtyFlags |= DIRTY_OFFSET;
	}
	
	public final void setTransformFloat(Matrix mtx) {
		// Shares transformA with setTransformShort, so each of these calls overwrites what the
		// other stored.
		Matrix4 result = transformA;
		result.m00 = mtx.a;
		result.m01 = mtx.b;
		result.m03 = mtx.c;
		result.m10 = mtx.d;
		result.m11 = mtx.e;
		result.m13 = mtx.f;
		currentMatrix = result;
		dirtyFlags |= DIRTY_OFFSET;
	}

	public final void setTransformFull(Matrix3D mtx) {
		// Row 3 is not written here, and applyFlags does not read that row.
		Matrix4 result = transformB;
		result.m00 = mtx.m00 / 65536f;
		result.m01 = mtx.m01 / 65536f;
		result.m02 = mtx.m02 / 65536f;
		result.m03 = mtx.m03 / 65536f;
		result.m10 = mtx.m10 / 65536f;
		result.m11 = mtx.m11 / 65536f;
		result.m12 = mtx.m12 / 65536f;
		result.m13 = mtx.m13 / 65536f;
		result.m20 = mtx.m20 / 65536f;
		result.m21 = mtx.m21 / 65536f;
		result.m22 = mtx.m22 / 65536f;
		result.m23 = mtx.m23 / 65536f;
		currentMatrix = result;
		dirtyFlags |= DIRTY_OFFSET;
	}

	public final void setOrtho(int left, int right, int bottom, int top, int near, int far) {
		// setOrtho and setTextureMatrix both write uvMatrix, so the later call replaces the
		// earlier one.
		Matrix4 result = uvMatrix;
		result.setOrtho(left / 65536f, right / 65536f, bottom / 65536f, top / 65536f, near / 65536f, far / 65536f);
		dirtyFlags |= DIRTY_OFFSET;
	}

	public final void setTextureMatrix(Matrix3D mtx) {
		Matrix4 result = uvMatrix;
		result.m00 = mtx.m00 / 65536f;
		result.m01 = mtx.m01 / 65536f;
		result.m02 = mtx.m02 / 65536f;
		result.m03 = mtx.m03 / 65536f;
		result.m10 = mtx.m10 / 65536f;
		result.m11 = mtx.m11 / 65536f;
		result.m12 = mtx.m12 / 65536f;
		result.m13 = mtx.m13 / 65536f;
		result.m20 = mtx.m20 / 65536f;
		result.m21 = mtx.m21 / 65536f;
		result.m22 = mtx.m22 / 65536f;
		result.m23 = mtx.m23 / 65536f;
		result.m30 = mtx.m30 / 65536f;
		result.m31 = mtx.m31 / 65536f;
		result.m32 = mtx.m32 / 65536f;
		result.m33 = mtx.m33 / 65536f;
		dirtyFlags |= DIRTY_OFFSET;
	}

	public final void setOverlay(VertexBuffer newOverlay) {
		if (overlay != newOverlay) {
			dirtyFlags |= DIRTY_OVERLAY;
			overlay = newOverlay;
		}
	}

	public void setShader(VertexBuffer newShader, int newParam) {
		// A change to either the buffer or its parameter triggers a rebind.
		if (shader != newShader || shaderParam != newParam) {
			dirtyFlags |= DIRTY_SHADER;
			shader = newShader;
			shaderParam = newParam;
		}
	}
}
