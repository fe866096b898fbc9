package net.brinevio.reaper.game;

import mojo.ComparableBase;

/**
 * Casts source to ComparableBase, so a source of any other type throws ClassCastException.
 */
final class EventDispatcher {
	// Posts the event from source to the source's listeners
	static void send(Object source, int type, Object data) {
		((ComparableBase) source).postEvent(type, data);
	}
}
