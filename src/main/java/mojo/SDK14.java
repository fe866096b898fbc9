package mojo;

import android.view.MotionEvent;
import android.view.View;

/**
 * Adds axis reading and low-profile UI that restores itself. setImmersive registers this object as
 * the visibility listener. When the system clears low profile, run is posted 2 seconds later and
 * reapplies the mode.
 */
public class SDK14 extends SDK11
	implements android.view.View.OnSystemUiVisibilityChangeListener, Runnable
{

	public SDK14()
	{
	}

	public final float getAxis(MotionEvent motionevent, int i)
	{
		// Reads the axis value for axis i from the event.
		return motionevent.getAxisValue(i);
	}

	public void setImmersive(View view, boolean flag)
	{
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		view.setOnSystemUiVisibilityChangeListener(this);
	}

	public void onSystemUiVisibilityChange(int visibility)
	{
		// Only reacts when the low-profile bit has been cleared.
		if((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0)
			Platform.view.postDelayed(this, 2000L);
	}

	public void run()
	{
		setImmersive(Platform.view, GameView.immersiveFlag);
	}
}
