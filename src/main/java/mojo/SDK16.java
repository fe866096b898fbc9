package mojo;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

import java.util.ArrayList;

/**
 * Tracks physical game controllers and alphabetic keyboards through InputManager. setup must run
 * before resume and pause, because it creates the manager and device list. resume re-registers the
 * listener, rebuilds the list, ORs each device's flags and pushes a change into
 * Platform.extraFlags. pause unregisters the listener. createHelper picks the render thread type
 * from the device model.
 */
public class SDK16 extends SDK14
	implements InputManager.InputDeviceListener
{
	private InputManager inputManager;
	private ArrayList devices;

	public SDK16()
	{
	}

	public final void setup(Activity activity)
	{
		super.setup(activity);
		inputManager = (InputManager)activity.getSystemService("input");
		devices = new ArrayList(8);
	}

	public final void resume()
	{
		super.resume();
		inputManager.registerInputDeviceListener(this, null);
		// The list is rebuilt from scratch on each resume, so devices removed while paused do not
		// linger.
		devices.clear();
		int ids[] = inputManager.getInputDeviceIds();
		for(int k = 0; k < ids.length; k++)
			onInputDeviceAdded(ids[k]);

		int l = 0;
		int i1 = devices.size();
		for(int j1 = 0; j1 < i1; j1++)
		{
			int k1 = getDeviceFlags((InputDevice)devices.get(j1));
			l |= k1;
		}

		int i2 = Platform.extraFlags;
		// Platform.updateFlags is called only when the combined flags actually change.
		if(i2 != l)
		{
			Platform.extraFlags = l;
			Platform.updateFlags();
		}
	}

	public final void pause()
	{
		super.pause();
		inputManager.unregisterInputDeviceListener(this);
	}

	private static int getDeviceFlags(InputDevice inputdevice)
	{
		int flags = 0;
		if(inputdevice.isVirtual())
		{
		} else
		{
			int sources = inputdevice.getSources();
			// 16 is the joystick source class, which gives flag 4. 1 is the button source class,
			// and keyboard type 2 is alphabetic, which together give flag 8. Virtual devices
			// always get 0.
			if((sources & 16) != 0)
				flags = 4;
			if((sources & 1) != 0 && inputdevice.getKeyboardType() == 2)
				flags |= 8;
		}
		return flags;
	}

	public void onInputDeviceAdded(int j)
	{
		InputDevice inputdevice = inputManager.getInputDevice(j);
		int k = getDeviceFlags(inputdevice);
		// Devices with no flags are never tracked.
		if(k != 0)
		{
			devices.add(inputdevice);
		}
	}

	public void onInputDeviceChanged(int i)
	{

	}

	public void onInputDeviceRemoved(int j)
	{
		InputDevice inputdevice = inputManager.getInputDevice(j);
		devices.remove(inputdevice);
	}

	public final GameView createHelper(Context context)
	{
		String s = Build.MODEL;
		String s1 = Build.BOARD;
		String s2 = Build.DEVICE;
		// Null Build fields become empty strings so the comparisons below cannot throw.
		if(s == null)
			s = "";
		if(s1 == null)
			s1 = "";
		if(s2 == null)
			s2 = "";
		// Non-short-circuit | evaluates every test, and any single match sets flag.
		boolean flag = s.startsWith("Nexus") | s.startsWith("GT-I9300") | s.equals("SHIELD") | s.equals("XT1032") | s1.equals("cardhu") | s2.equals("evita") | s2.equals("cancro") | s2.equals("bueller");
		if(flag)
		{
			try
			{
				// VsyncThread is chosen only when this hidden framework class exists. Otherwise
				// the code falls back to ChoreographerThread.
				Class.forName("android.view.DisplayEventReceiver");
				return new VsyncThread(context);
			}
			catch(Exception _ex) { }
			return new ChoreographerThread(context);
		} else
		{
			return new RenderThread(context);
		}
	}
}
