/*
 * Like ChoreographerThread, but paced by display vsync events delivered on this thread's looper.
 * Each event schedules the next one, runs step when not running, and draws at most once per 28 ms.
 */
package mojo;

import android.content.Context;
import android.os.Looper;
import android.os.Process;

public final class VsyncThread extends RenderThread
{
	private long lastFrameNanos;
	private VsyncReceiver vsyncReceiver;
	
	public VsyncThread(Context context)
	{
		super(context);
	}
	
	@Override
	public final void run()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
		initGraphics();
		
		Looper.prepare();
		vsyncReceiver = new VsyncReceiver(this, Looper.myLooper());
		vsyncReceiver.scheduleVsync();
		Looper.loop();
		if (finishOnExit) Platform.activity.finish();
	}
	
	public final void onVsync(long frameTimeNanos)
	{
		// After a resume, lastFrameNanos is set to this event's time, so the frame draws at once.
		// A stop quits the looper, which ends run.
		if (state != 1)
		{
			if (step())
			{
				Looper.myLooper().quit();
				return;
			}
			lastFrameNanos = frameTimeNanos;
		}
		
		vsyncReceiver.scheduleVsync();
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
