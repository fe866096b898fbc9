/*
 * Runs rendering on a worker thread and coordinates pause, resume and stop with other threads
 * through a handshake. Callers write the requested state under LOCK and wait until the render
 * thread copies it into ackState. The render thread does this in step, which it calls whenever the
 * state is not running. run renders frames until step reports a stop. Subclasses reuse step from
 * their own callback-driven loops.
 */
package mojo;

import android.content.Context;
import android.os.Process;

public class RenderThread extends GameView implements Runnable
{
	private static final Object[] LOCK = new Object[0];
	// States: 1 = running, 2 = paused, 3 = stopped
	private volatile int ackState;
	private Thread thread;
	
	protected volatile int state;
	
	/**
	 * Requests a stop without waiting for it. The activity is finished after the render loop ends.
	 */
	@Override
	public final void exit()
	{
		finishOnExit = true;
		synchronized (LOCK)
		{
			state = 3;
		}
	}
	
	@Override
	protected final void startRendering()
	{
		ackState = 1;
		state = 1;
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	protected final void pauseRendering()
	{
		synchronized (LOCK)
		{
			// A pause is ignored unless running has been confirmed and no stop is pending.
			if (ackState != 1 || state == 3) return;
			state = 2;
			while (state != ackState)
			{
				try { LOCK.wait(); }
				catch (InterruptedException e) {}
			}
		}
	}
	
	@Override
	protected final void resumeRendering()
	{
		synchronized (LOCK)
		{
			if (ackState != 2) return;
			state = 1;
			LOCK.notify();
			while (state != ackState)
			{
				try { LOCK.wait(); }
				catch (InterruptedException e) {}
			}
		}
	}
	
	@Override
	protected final void stopRendering()
	{
		synchronized (LOCK)
		{
			if (ackState == 3) return;
			
			state = 3;
			// A paused render thread is blocked in step's wait, so it must be woken to see the
			// stop.
			if (ackState == 2) LOCK.notify();
			while (state != ackState)
			{
				try { LOCK.wait(); }
				catch (InterruptedException e) {}
			}
		}
	}
	
	public RenderThread(Context context)
	{
		super(context);
	}
	
	@Override
	public void run()
	{
		if (SDK.sdkInt >= 14)
		{
			try { Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY); }
			catch (Exception e) {}
		}
		initGraphics();
		
		// The || short-circuits, so step runs only when the state is not 1. The loop ends only
		// when step returns true on a stop.
		do { renderFrame(); }
		while (state == 1 || !step());
		if (finishOnExit) Platform.activity.finish();
	}
	
	// Handles pending state changes; returns true once the thread should stop.
	protected final boolean step()
	{
		synchronized (LOCK)
		{
			if (state == 2)
			{
				onRenderPause();
				ackState = 2;
				LOCK.notify();
				// This blocks the render thread until another thread requests running or stop. The
				// checks below then confirm whichever was requested.
				while (state == 2)
				{
					try { LOCK.wait(); }
					catch (InterruptedException e) {}
				}
			}
			if (state == 1)
			{
				onRenderResume();
				ackState = 1;
				LOCK.notify();
			}
			else if (state == 3)
			{
				onRenderStop();
				ackState = 3;
				LOCK.notify();
				return true;
			}
		}
		return false;
	}
}
