// Stand-in for libmojo, the engine's native library (a device library): the natives of
// mojo.ImageLoader (PNG decoding from the APK) in plain Java.
package mojo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.imageio.ImageIO;

import net.brinevio.reaper.game.MathUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * libmojo's image decoder with the JDK's ImageIO: RGBA bytes with premultiplied alpha (format 4).
 * Without non-power-of-two textures the pixels get one more column and row where the
 * power-of-two size leaves room, copied from the edge, as uploadTexture uploads them.
 */
@Implements(value = ImageLoader.class, isInAndroidSdk = false)
public class ShadowImageLoader {
  private static boolean npot;

  @RealObject private ImageLoader loader;

  @Implementation
  protected static void nativeInit(boolean nonPowerOfTwo) {
    npot = nonPowerOfTwo;
  }

  /** The image stored at offset in the file (an APK entry stored uncompressed); 0 when decoded. */
  @Implementation
  protected int decodeFile(String path, int offset, int length) {
    try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
      byte[] bytes = new byte[length];
      file.seek(offset);
      file.readFully(bytes);
      return decodeBuffer(bytes, 0, length);
    } catch (Exception e) {
      return 1;
    }
  }

  @Implementation
  protected int decodeBuffer(byte[] bytes, int offset, int length) {
    BufferedImage image;
    try {
      image = ImageIO.read(new ByteArrayInputStream(bytes, offset, length));
    } catch (Exception e) {
      return 1;
    }
    if (image == null) return 1;
    int w = image.getWidth(), h = image.getHeight();
    int cols = npot ? w : Math.min(w + 1, MathUtil.nextPowerOfTwo(w));
    int rows = npot ? h : Math.min(h + 1, MathUtil.nextPowerOfTwo(h));
    ByteBuffer data = ByteBuffer.allocateDirect(cols * rows * 4).order(ByteOrder.nativeOrder());
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        int argb = image.getRGB(Math.min(x, w - 1), Math.min(y, h - 1));
        int a = argb >>> 24;
        data.put((byte) ((argb >> 16 & 0xFF) * a / 255)).put((byte) ((argb >> 8 & 0xFF) * a / 255))
            .put((byte) ((argb & 0xFF) * a / 255)).put((byte) a);
      }
    }
    data.flip();
    loader.data = data;
    loader.width = w;
    loader.height = h;
    loader.format = 4;
    return 0;
  }

  @Implementation
  protected void releaseData(ByteBuffer buffer) {
  }
}
