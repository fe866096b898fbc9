/*
 * ScheduledTask plays a private copy of an animation and jumps to a random frame of one figure
 * section whenever the copy stops advancing. setup must run first, giving the animation and the
 * section slot. Copies and new tasks come from a pool built on a static prototype.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.FigurePart;

public final class ScheduledTask extends GameObject {

	private int slot;
	private Animation queue = new Animation();

	public final void setup(Animation animation, int slot) {
		this.slot = slot;
		queue.copyFrom(animation);
	}

	private void scheduleNext() {
		int start = FigurePart.getSectionStart(slot);
		int length = FigurePart.getSectionLength(slot);
		// The frame offset comes from MathUtil.randomUpTo(length - 1) and is added to the section
		// start, so frames stay inside this section.
		int index = MathUtil.randomUpTo(length - 1) + start;
		queue.playFrame(index, 1);
	}

	@Override
	public final void update() {
		super.update();
		scheduleNext();
	}

	@Override
	public final void onPause() {
		// Zeroed bounds leave the paused task with an empty area.
		boundTop = boundBottom = 0;
		boundLeft = boundRight = 0;
	}

	@Override
	public final void onFrame() {
		// Picks a new random frame as soon as the current one ends.
		if (!queue.advance()) scheduleNext();
	}

	@Override
	public final void onDestroy() {
		if (GameScreen2.isOnScreen(queue))
			GameScreen2.drawSprite(queue, 1);
	}

	private static ScheduledTask instance;
	static { instance = new ScheduledTask(); }

	@Override
	public final BaseEntry newInstance() {
		return new ScheduledTask();
	}

	@Override
	final protected void copyFrom(BaseEntry other) {
		// Copies only the base GameObject state; slot and queue are not taken from the other task.
		super.resetFrom((ScheduledTask)other);
	}

	@Override
	public final BaseEntry copy() {
		return fromPool(instance, this);
	}

	public static ScheduledTask obtain() {
		return (ScheduledTask)instance.acquire();
	}
}
