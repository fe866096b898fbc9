/*
 * Renders text with an Android Paint into a bitmap and uploads that bitmap as the texture of a
 * TextMesh. ensurePaint builds the paint and the line metrics once, and every metric or layout
 * call goes through it first. fillMesh lays out the lines, draws each one, and hands the mesh a
 * texture sized for the text.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import net.brinevio.reaper.game.MathUtil;

public final class TextRenderer extends MeshFont {
	private int baseline;
	private int lineHeight;
	private int paragraphSpacing;
	private Paint paint;

	@Override
	public final int lineHeight() {
		ensurePaint();
		return lineHeight;
	}

	@Override
	public final int baseline() {
		ensurePaint();
		return offset;
	}

	@Override
	public final int lineSpacing() {
		ensurePaint();
		return paragraphSpacing;
	}

	/**
	 * The paint is built on first use. family selects the typeface (0 monospace, 2 serif, otherwise
	 * sans), typefaceStyle selects the style (1 bold, 2 italic), and ascent is the text size.
	 */
	private void ensurePaint() {
		if (paint == null) {
			Typeface baseFace = Typeface.SANS_SERIF;
			switch (family) {
				case 0:  baseFace = Typeface.MONOSPACE ; break;
				case 2:  baseFace = Typeface.SERIF     ; break;
			}
			int fontStyle = Typeface.NORMAL;
			switch (typefaceStyle) {
				case 1:  fontStyle = Typeface.BOLD       ; break;
				case 2:  fontStyle = Typeface.ITALIC     ; break;
			}
			Typeface face = Typeface.create(baseFace, fontStyle);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			p.setTypeface(face);
			p.setTextSize(ascent);
			p.setColor(0xFFFFFFFF);
			paint = p;
			// With an ascent of -20 the baseline lands at floor(20.5) = 20 pixels down.
			baseline = (int)Math.floor(0.5f - p.ascent());
			// With ascent -20, descent 5, padding 100 and offset 0 this gives ceil(20 + 5 + 0.5) =
			// 26, and paragraphSpacing at spacing 50 is then 13.
			lineHeight = (int)Math.ceil(-p.ascent() + p.descent() * padding / 100f + 0.5f + offset);
			paragraphSpacing = lineHeight * spacing / 100;
		}
	}

	@Override
	public final int measure(char[] text, int offset, int length) {
		ensurePaint();
		return (int)Math.ceil(paint.measureText(text, offset, length));
	}

	@Override
	protected final void fillMesh(TextMesh textMesh, char[] text, int offset, int length, int style) {
		ensurePaint();
		layoutLines(text, offset, length);

		int lines = lineCount;
		int maxWidth = maxLineWidth;
		int height = totalHeight;
		// An empty layout, where the widest line is 0, builds no texture and leaves the mesh
		// unchanged.
		if (maxWidth != 0) {
			int textWidth = maxWidth;
			int textHeight = height;
			int textureWidth = maxWidth;
			int textureHeight = height;
			// Without feature 1, the texture is rounded up to powers of two and the bitmap gets
			// one spare pixel each way within it: text of 100 by 30 gives a 128 by 32 texture and
			// a 101 by 31 bitmap.
			if (!Gfx.hasFeature(1)) {
				textureWidth = MathUtil.nextPowerOfTwo(maxWidth);
				textureHeight = MathUtil.nextPowerOfTwo(height);
				textWidth = Math.min(maxWidth + 1, textureWidth);
				textHeight = Math.min(height + 1, textureHeight);
			}
			Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
			int yPos = baseline;
			Canvas canvas = new Canvas(bitmap);
			int[] lines1 = vertexData;
			int read = 0;
			int xPos = 0;
			for (int index = 0; index < lines; index++) {
				// layoutLines leaves three ints per line in vertexData: start, end and pixel
				// width.
				int start = lines1[read++];
				int end = lines1[read++];
				int width = lines1[read++];
				// A zero-width line is blank and advances by paragraphSpacing instead of
				// lineHeight.
				if (width == 0) {
					yPos += paragraphSpacing;
				}
				else {
					// 0x10: center each line
					if ((style & 0x10) != 0) {
						xPos = (maxWidth - width) / 2;
					}
					canvas.drawText(text, start, end - start, xPos, yPos, paint);
					yPos += lineHeight;
				}
			}

			Texture texture = Gfx.createTexture(textureWidth, textureHeight, 4);
			int imageWidth = bitmap.getWidth();
			int imageHeight = bitmap.getHeight();
			int wrapS = texture.width;
			int wrapT = texture.height;
			texture.bind();
			// The bitmap goes into the texture's top-left corner, and the mesh is told the text
			// size rather than the texture size.
			GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
			Texture.unbind();

			textMesh.setTexture(texture, maxWidth, height);
		}
	}
}
