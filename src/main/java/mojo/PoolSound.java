/*
 * Plays short assets through one shared SoundPool of 16 streams. Each instance queues itself with
 * the SoundLoader when created, and it can play only after the loader has stored a nonzero
 * soundId.
 */
package mojo;

import android.media.AudioManager;
import android.media.SoundPool;

public final class PoolSound extends Sound {
	private static SoundPool pool;
	private static float volume = 1f;
	private static SoundLoader loader;

	private int streamId;
	String path;
	int soundId;

	static void initPool() {
		pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		loader = new SoundLoader();
		loader.attach(pool);
	}

	static void releasePool() {
		if (pool != null) {
			pool.release();
			pool = null;
		}
	}

	static void pausePool() {
		pool.autoPause();
	}

	static void resumePool() {
		pool.autoResume();
	}

	PoolSound(String path) {
		this.path = path;
		loader.enqueue(this);
	}

	@Override
	public final void play() {
		if (soundId != 0) {
			// A looping sound stops its previous stream first so that replays do not stack loops;
			// the -1 below loops until the stream is stopped.
			if (looping && streamId != 0) {
				pool.stop(streamId);
			}
			int loopCount = looping ? -1 : 0;
			streamId = pool.play(soundId, volume, volume, 0, loopCount, 1f);
		}
	}

	@Override
	public final void stop() {
		if (streamId != 0) {
			pool.stop(streamId);
			streamId = 0;
		}
	}
	
	static void updateVolume() {
		// The shared volume is read only at play time, so streams that are already playing keep
		// their volume.
		volume = MusicTrack.toVolume(Platform.musicVolume);
	}
}
