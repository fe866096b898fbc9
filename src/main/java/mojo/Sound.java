/*
 * Shared base for playable audio; subclasses read looping when playback starts.
 */
package mojo;

public abstract class Sound extends AudioBase {
	protected boolean looping;

	public abstract void play();
	public abstract void stop();

	public final void setLooping(boolean loop) {
		looping = loop;
	}
}
