/*
 * Forwards each vsync event to its VsyncThread, for both callback signatures, and drops the
 * display id and frame number.
 */
package mojo;

import android.os.Looper;
import android.view.DisplayEventReceiver;

final class VsyncReceiver extends DisplayEventReceiver
{
	private VsyncThread owner;
	
	public VsyncReceiver(VsyncThread owner, Looper looper)
	{
		super(looper);
		this.owner = owner;
	}
	
	public final void onVsync(long timestampNanos, int builtInDisplayId)
	{
		owner.onVsync(timestampNanos);
	}
	
	public final void onVsync(long timestampNanos, int builtInDisplayId, int frame)
	{
		owner.onVsync(timestampNanos);
	}
}
