package mojo;

import android.view.View;

/**
 * Full immersive mode with retries. With the flag set, setImmersive applies the UI flags 5894 and
 * registers the listener once. Without it, setImmersive schedules a single retry 800 ms later.
 * Clearing the fullscreen bit reapplies the mode at once, and run retries only while the activity
 * is both resumed and started.
 */
public class SDK19 extends SDK16
	implements android.view.View.OnSystemUiVisibilityChangeListener, Runnable
{
	private boolean immersiveApplied;
	private boolean retryPending;

	public SDK19()
	{
	}

	public final void setImmersive(View view, boolean flag)
	{
        int i =0;
        if(!flag)
		{
                    // retryPending keeps more than one delayed retry from being queued; run clears
                    // it.
                    if(!retryPending)
                    {
                        retryPending = true;
                        Platform.view.postDelayed(this, 800L);
                    }
		} else
        {
            i = 5894;
            view.setSystemUiVisibility(i);
            // immersiveApplied makes the listener registration happen only once.
            if(!immersiveApplied)
            {
                immersiveApplied = true;
                view.setOnSystemUiVisibilityChangeListener(this);
            }
        }
	}

	public void onSystemUiVisibilityChange(int visibility)
	{
                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    this.setImmersive(Platform.view, GameView.immersiveFlag);
	}

	public void run()
	{
		retryPending = false;
		// Skipped when the activity is paused or stopped; the next setImmersive call can schedule
		// a new retry.
		if(GameActivity.resumed && GameActivity.started)
			this.setImmersive(Platform.view, GameView.immersiveFlag);
	}

}
