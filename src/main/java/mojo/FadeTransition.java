/*
 * Runs a two-phase screen change: state 1 darkens over the outgoing screen with a black box whose
 * alpha goes from 0 to 255, state 2 lifts it over the incoming screen, and state 0 is idle. update
 * advances elapsed each frame; past FADE_LENGTH it switches phase, and at the end it installs next
 * as GameScreen.instance.stateStack.
 */
package mojo;

import net.brinevio.reaper.game.MathUtil;

final class FadeTransition extends Screen {
	private static final int FADE_LENGTH = 10;

	private int state, elapsed, fromAlpha, toAlpha, alpha;
	private Screen current;
	Screen target;
	Screen next;

	@Override
	public final void onEnter() {
	}

	public final void start(Screen from, Screen to) {
		current = from;
		next = to;
		current.setActive(false);
		current.setVisible(false);
		begin(current, 0, 255, 1);
		state = 1;
	}

	public final void queueNext(Screen to) {
		if (state == 1) {
			next = to;
		}
		else if (state == 2) {
			current = next;
			next = to;
			current.setActive(false);
			// Mirrors the fade-in's progress: elapsed 4 becomes 10 - 4 + 1 = 7 on the new
			// fade-out, clamped at 0.
			begin(current, 0, 255, Math.max(0, FADE_LENGTH - elapsed + 1));
			state = 1;
		}
	}

	@Override
	public final void update() {
		if (elapsed > FADE_LENGTH) {
			if (state == 1) {
				current.setPaused(true);
				Platform.collectReferences();
				next.setPaused(false);
				next.setActive(true);
				begin(next, 255, 0, 1);
				state = 2;
			}
			else if (state == 2) {
				state = 0;
				GameScreen.instance.stateStack = next;
				next.setVisible(true);
			}
		}
		else {
			if (state == 2) {
				// Only the incoming screen is updated during its fade-in; during the fade-out the
				// outgoing screen's update is not called.
				target.update();
			}
			alpha = MathUtil.interpolate(fromAlpha, toAlpha, elapsed, FADE_LENGTH);
			++elapsed;
		}
	}
	
	private void begin(Screen gameState, int from, int to, int time) {
		target = gameState;
		elapsed = time;
		fromAlpha = from;
		toAlpha = to;
		alpha = MathUtil.interpolate(fromAlpha, toAlpha, elapsed, FADE_LENGTH);
	}

	@Override
	public final void draw() {
		target.draw();
		Drawing.drawBox(alpha << 24, 0f, 0f, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	@Override
	public final void onResize(int width, int height) {
		target.onResize(width, height);
	}
}
