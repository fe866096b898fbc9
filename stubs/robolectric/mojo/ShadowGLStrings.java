// Stand-in for the GL driver of a device (libGLESv2 under Robolectric): the strings and buffer
// names that the engine asks for.
package mojo;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Robolectric's GLES20 stand-in plus the answers the engine reads: glGetString (renderer name,
 * extensions with non-power-of-two textures) and buffer names from a counter.
 */
@Implements(GLES20.class)
public class ShadowGLStrings extends ShadowGLES20 {
  private static int bufferCount;

  @Implementation
  protected static String glGetString(int name) {
    switch (name) {
      case GLES20.GL_RENDERER: return "Robolectric";
      case GLES20.GL_VENDOR: return "Robolectric";
      case GLES20.GL_VERSION: return "OpenGL ES 2.0";
      case GLES20.GL_EXTENSIONS: return "GL_OES_texture_npot";
      // Unknown names give "" here; GLES20.glGetString gives null.
      default: return "";
    }
  }

  @Implementation
  protected static synchronized void glGenBuffers(int n, int[] buffers, int offset) {
    for (int i = 0; i < n; i++) buffers[offset + i] = ++bufferCount;
  }
}
