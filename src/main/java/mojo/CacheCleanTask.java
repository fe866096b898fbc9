/*
 * A Runnable that prunes old backups using the context it was built with, and prints and swallows
 * any exception so the thread running it goes on.
 */
package mojo;

import android.content.Context;

/**
 * Prunes old backups of the app files (see ByteUtils.scheduleCleanup).
 */
final class CacheCleanTask implements Runnable
{
	private final Context context;
	
	CacheCleanTask(Context context)
	{
		this.context = context;
	}
	
	public final void run()
	{
		try {
			ByteUtils.pruneOldBackups(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
