/*
 * Streams one music asset through an Android MediaPlayer, and the static current field keeps at
 * most one track playing. play stops the previous track, builds and starts a new player from the
 * asset descriptor, and then records itself as current. stop releases the player; pause and resume
 * act on the player only while it exists.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public final class MusicTrack extends Sound implements MediaPlayer.OnCompletionListener {
	static MusicTrack current;

	private boolean playing;
	private MediaPlayer player;
	private String path;

	static void stopCurrent() {
		if (current != null) {
			current.stop();
			current = null;
		}
	}

	MusicTrack(String path) {
		this.path = path;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		playing = false;
		postEvent(3, null);
	}

	@Override
	public final void play() {
		// A call while this track is already current and playing does nothing, so repeated calls
		// do not restart it.
		if (current != this || !playing) {
			if (current != null) {
				current.stop();
				current = null;
			}
			playing = false;
			// Any failure while opening or starting leaves playing false and current unset.
			try {
				AssetFileDescriptor fd = Platform.openAssetFd(path);
				if (fd != null) {
					player = new MediaPlayer();
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
					player.prepare();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setLooping(looping);
					applyVolume();
					player.start();
					this.playing = true;
					current = this;
					fd.close();
				}
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public final void stop() {
		if (player != null) {
			try {
				player.stop();
				player.release();
			}
			catch (Exception e) {
				Platform.logInfo(e.toString());
			}
			player = null;
			playing = false;
		}
	}
	
	public final void pause() {
		if (player != null) {
			player.pause();
		}
	}
	
	public final void resume() {
		if (player != null) {
			player.start();
		}
	}

	final void applyVolume() {
		if (player != null) {
			float volume = toVolume(Platform.soundVolume);
			player.setVolume(volume, volume);
		}
	}
	
	static float toVolume(int volume) {
		// Maps 0 to 100 onto a decibel scale from -50 dB to 0 dB: 100 gives 1, 50 gives
		// 10^(-25/20), about 0.056, and 0 is forced to silence.
		return volume == 0 ? 0f : (float)Math.pow(10, -(50f - 50f * volume / 100f) / 20f);
	}
}
