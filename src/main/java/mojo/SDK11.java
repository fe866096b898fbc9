package mojo;

import android.view.View;

/**
 * Sets low-profile system UI whatever the flag says.
 */
public class SDK11 extends SDK9
{

	public SDK11()
	{
	}

	public void setImmersive(View view, boolean flag)
	{
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
}
