/*
 * Drives rendering from Choreographer frame callbacks on a looper thread of its own. run raises
 * the thread priority, sets up graphics, posts the first callback and blocks in the looper. Each
 * doFrame posts the next callback, handles pause and stop through step, and draws at most once per
 * 28 ms window.
 */
package mojo;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.Choreographer;

public final class ChoreographerThread extends RenderThread implements Choreographer.FrameCallback
{
	private long lastFrameNanos;
	private Choreographer choreographer;
	
	public ChoreographerThread(Context context)
	{
		super(context);
	}
	
	@Override
	public final void run()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
		initGraphics();
		
		Looper.prepare();
		choreographer = Choreographer.getInstance();
		choreographer.postFrameCallback(this);
		Looper.loop();
		if (finishOnExit) Platform.activity.finish();
	}
	
	@Override
	public final void doFrame(long frameTimeNanos)
	{
		// While paused, step blocks here. On stop it returns true and the looper quits. After a
		// resume, lastFrameNanos is set to this frame's time, so the check below passes and the
		// frame draws at once.
		if (state != 1)
		{
			if (step())
			{
				Looper.myLooper().quit();
				return;
			}
			lastFrameNanos = frameTimeNanos;
		}
		
		choreographer.postFrameCallback(this);
		// Draw at most once every 28 ms.
		if (lastFrameNanos > frameTimeNanos) return;
		lastFrameNanos = frameTimeNanos + 28000000;
		
		Platform.runTasks();
		drawFrame();
		RenderState.endFrame();
		RenderState.batch.flush();
		EglHelper.eglSwapBuffers(eglDisplay, eglSurface);
	}
}
