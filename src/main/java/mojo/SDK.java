/*
 * Base of a family of API-level-specific helpers. init stores the device API level and picks the
 * newest matching subclass by reflection: SDK19, 16, 14, 11 or 9. The base class supplies no-op
 * defaults and a plain RenderThread helper. Callers then reach the active implementation through
 * the static instance.
 */
package mojo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public class SDK
{

	public static SDK instance;
	public static int sdkInt;

	public SDK()
	{
	}

	public static void init()
	{
		int i = SDK.sdkInt = Build.VERSION.SDK_INT;
		if(i >= 19)
			instance = createInstance("mojo.SDK19");
		else
		if(i >= 16)
			instance = createInstance("mojo.SDK16");
		else
		if(i >= 14)
			instance = createInstance("mojo.SDK14");
		else
		if(i >= 11)
			instance = createInstance("mojo.SDK11");
		else
		if(i >= 9)
			instance = createInstance("mojo.SDK9");
		else
			instance = new SDK();
	}

	/**
	 * Returns null when the class cannot be loaded or created, so instance may then be null.
	 */
	private static SDK createInstance(String s) {
		SDK sdk = null;
		try {
			Class cls = Class.forName(s);
			sdk = (SDK)cls.newInstance();
		} catch(Exception exception) {
			sdk = null;
		}
		return sdk;
	}

	public void setup(Activity activity) {

	}

	public void resume() {

	}

	public void pause() {

	}

	public int getPointerFlags(MotionEvent motionevent) {
		return 0;

	}

	public float getAxis(MotionEvent motionevent, int i) {
		return 0.0F;

	}

	public void setImmersive(View view, boolean flag) {

	}

	/**
	 * Subclasses such as SDK16 override this to choose other GameView threads.
	 */
	public GameView createHelper(Context context) {
		return new RenderThread(context);

	}

}
