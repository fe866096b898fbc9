package net.brinevio.reaper.game;

/**
 * Checked exception carrying only a message string.
 */
public final class ProtocolException extends Exception {
	public ProtocolException(String message) {
		super(message);
	}
}
