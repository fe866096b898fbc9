/*
 * A static wrapper that swaps buffers through EGL14 and returns whether the swap succeeded.
 */
package mojo;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

final class EglHelper
{
	static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		return EGL14.eglSwapBuffers(display, surface);
	}
}
