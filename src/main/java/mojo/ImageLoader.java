/*
 * Decodes an image, from an APK asset or a byte array, into native-filled data, width, height and
 * format, then turns it into a GL texture. loadAsset or loadBytes must succeed before
 * uploadTexture. The upload frees data, so each decode can be uploaded once.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.opengl.GLES11;

import java.nio.ByteBuffer;

import net.brinevio.reaper.game.MathUtil;

public final class ImageLoader
{

	public ByteBuffer data;
	public int width, height, format;

	public ImageLoader()
	{
	}

	public final boolean loadAsset(String s)
	{
		int i;
		int j;
		try
		{
			// openFd gives the asset's offset and length inside the APK file, which decodeFile
			// then reads directly from Platform.apkPath. openFd fails for compressed assets, and
			// that case returns false.
			AssetFileDescriptor fd = Platform.assets.openFd(s);
			i = (int)fd.getLength();
			j = (int)fd.getStartOffset();
			fd.close();
		}
		catch(Exception ex)
		{
			return false;
		}
		String path = Platform.apkPath;
		return decodeFile(path, j, i) == 0;
	}

	public final boolean loadBytes(byte bytes[], int n1, int n2)
	{
		return decodeBuffer(bytes, n1, n2) == 0;
	}

	public final void uploadTexture(Image image)
	{
		int i = width;
		int j = height;
		int k = format;
		ByteBuffer byteBuffer = data;
		int l;
		int i2;
		if(!Gfx.hasFeature(1))
		{
			// Without feature 1 the texture is padded to powers of two. For example, a 100×60
			// image gets a 128×64 texture.
			l = MathUtil.nextPowerOfTwo(i);
			i2 = MathUtil.nextPowerOfTwo(j);
		}
		else
		{
			l = i;
			i2 = j;
		}
		int j1;
		j1 = i + 1;
		int k1;
		k1 = l;
		// The upload width is width+1 capped at the texture width: 100 in a 128 texture uploads
		// 101 columns, while 128 in a 128 texture stays 128. Height is handled the same way.
		j1 = j1 >= k1 ? k1 : j1;
		int l1;
		k1 = j + 1;
		l1 = i2;
		k1 = k1 >= l1 ? l1 : k1;
		// format must be 0–4, or the lookup throws.
		int gl_format = FORMAT_MAP[k];
		int fmt = Gfx.formats[gl_format];
		Texture t = Gfx.createTexture(l, i2, gl_format);
		t.bind();
		// 3553 is GL_TEXTURE_2D and 5121 is GL_UNSIGNED_BYTE.
		int gl_tex = 3553;
		int gl_int0 = 0;
		int gl_int1 = 0;
		int gl_ubyte = 5121;
		GLES11.glTexSubImage2D(gl_tex, gl_int0, gl_int1, gl_int0, j1, k1, fmt, gl_ubyte, byteBuffer);
		Texture.unbind();
		if(this.data != null)
		{
			releaseData(this.data);
			this.data = null;
		}
		// The region uses the image's own size, not the padded texture size.
		image.setRegion(0, 0, i, j, t);
	}

	private native int decodeBuffer(byte bytes[], int i, int j);

	private native int decodeFile(String s, int i, int j);

	static native void nativeInit(boolean flag);

	private native void releaseData(ByteBuffer buffer);

	private static final int FORMAT_MAP[] = { 0, 1, 2, 3, 4 };

}
