package mojo;

import android.view.MotionEvent;
import android.view.View;

public class SDK14 extends SDK11
	implements android.view.View.OnSystemUiVisibilityChangeListener, Runnable
{

	public SDK14()
	{
	}

	public final float getAxis(MotionEvent motionevent, int i)
	{
		return motionevent.getAxisValue(i);
	}

	public void setImmersive(View view, boolean flag)
	{
		int i1 = 1;
		view.setSystemUiVisibility(i1);
		view.setOnSystemUiVisibilityChangeListener(this);
	}

	public void onSystemUiVisibilityChange(int i)
	{
		// When the system clears low profile, it is reapplied through run after 2 seconds.
		if((i & 1) == 0)
			Platform.view.postDelayed(this, 2000L);
	}

	public void run()
	{
		setImmersive(Platform.view, GameView.immersiveFlag);
	}
}
