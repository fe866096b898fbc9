/*
 * Feeds PoolSound loads to a SoundPool one at a time. enqueue starts a load when the loader is
 * idle or queues the sound otherwise. Each completion callback closes the open asset descriptor
 * and starts the next queued sound, and it clears busy when none remain.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.util.LinkedList;

final class SoundLoader implements SoundPool.OnLoadCompleteListener {
	private final LinkedList queue = new LinkedList();

	private AssetFileDescriptor pendingFile;
	private SoundPool pool;
	private boolean busy;

	public final void attach(SoundPool pool) {
		this.pool = pool;
		pool.setOnLoadCompleteListener(this);
	}

	public final void enqueue(PoolSound sound) {
		synchronized (queue) {
			if (busy) {
				queue.add(sound);
			}
			else {
				busy = true;
				loadSound(sound);
			}
		}
	}

	@Override
	public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		synchronized (queue) {
			if (pendingFile != null) {
				try {
					pendingFile.close();
				}
				catch (Exception e) {
				}
				pendingFile = null;
			}
			// The status is not checked, so the queue moves on whatever the load's outcome.
			PoolSound sound = (PoolSound)queue.poll();
			if (sound == null) {
				busy = false;
			}
			else {
				loadSound(sound);
			}
		}
	}

	private void loadSound(PoolSound sound) {
		// Runs with the queue lock held; the direct onLoadComplete call below takes that lock
		// again, which Java monitors allow.
		pendingFile = Platform.openAssetFd(sound.path);
		if (pendingFile != null) {
			sound.soundId = pool.load(pendingFile, 1);
		}
		else {
			// No load starts, so no callback comes: go on to the next sound as a failed load would.
			onLoadComplete(pool, 0, 1);
		}
	}
}
