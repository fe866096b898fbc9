package net.brinevio.reaper.game;

import mojo.EventNode;

/**
 * Adapter that turns NetTask events into onFailure and onSuccess calls. Subclasses such as
 * ResourceLoader override the two hooks, and onEvent is final so the mapping stays fixed.
 */
public class TaskListener extends EventNode {
	public void onFailure(NetTask task) {
		// Do nothing
	}

	public void onSuccess(NetTask task) {
		// Do nothing
	}

	@Override
	public final void onEvent(int code, Object source, Object payload) {
		// codes 1 and 2 report a failed task, 3 a completed one
		switch (code) {
		case 1:
			onFailure((NetTask) source);
			break;

		case 2:
			onFailure((NetTask) source);
			break;

		case 3:
			onSuccess((NetTask) source);
			break;
		}
	}
}
