/*
 * Adds a getPointerFlags that reports the input source bits of a MotionEvent.
 */
package mojo;

import android.view.MotionEvent;

public class SDK9 extends SDK
{

	public SDK9()
	{
	}

	/**
	 * The input source class bits of the event; 16 is SOURCE_CLASS_JOYSTICK.
	 */
	public int getPointerFlags(MotionEvent motionevent)
	{
		return motionevent.getSource();
	}
}
