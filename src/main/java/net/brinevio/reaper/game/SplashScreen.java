/*
 * Startup screen that shows a logo, fades it out, shows a cover image while GameScreen.loadNext
 * runs, and calls onLoaded once loading is done. update steps a state machine once per frame.
 * startPhase switches to STATE_FADE, which counts update ticks and then jumps to nextState, and
 * draw overlays a full-screen box coloured alpha << 24, with alpha interpolated from fromValue to
 * toValue. Scales and offsets are 16.16 fixed point, so 0x10000 is 1.0.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.Drawing;
import mojo.GameScreen;
import mojo.Gfx;
import mojo.Image;
import mojo.Platform;
import mojo.Screen;

public final class SplashScreen extends Screen {
	private static final int STATE_FADE = 1;
	private static final int STATE_START = STATE_FADE + 1;
	private static final int STATE_LOGO = STATE_START + 1;
	private static final int STATE_NEXT_LOGO = STATE_LOGO + 1;
	private static final int STATE_LOADING = STATE_NEXT_LOGO + 1;
	private static final int STATE_FINISH = STATE_LOADING + 1;

	private static final int LOGO_DELAY = 2000;
	private static final int FADE_DURATION = 1000;

	private static final int AFFINE_CENTER = 0;
	private static final int AFFINE_STRETCH = 1;
	private static final int AFFINE_COVER = 2;
	private static final int AFFINE_DEVICE = 3;

	private Affine renderer = new Affine();
	private int state;
	private int loopCount;
	private int startTime;

	private int phaseTick = 1;
	private int fromValue;
	private int toValue;
	private int phaseLength;
	private int nextState;

	private Image animation;
	private int transitionType;
	private int transitionArg;

	@Override
	public final void onEnter() {
		state = STATE_START;
		// transitionArg is -1 here and is later passed to Gfx.clear in draw.
		showFigure(MenuRoot.screenMargin, AFFINE_CENTER, -1);
		startTime = (int) Platform.currentTimeMillis();
	}

	@Override
	public final void onExit() {
		if (animation != null) {
			animation.release();
			animation = null;
		}
	}

	@Override
	public final void onResize(int w, int h) {
		GameScreen.instance.setupResolution();
		layoutAnimation();
	}

	/**
	 * Releases the previous image before loading the next, so only one is held at a time.
	 */
	private void showFigure(int asset, int affine, int arg) {
		if (animation != null) {
			animation.release();
			animation = null;
		}

		transitionType = affine;
		transitionArg = arg;
		animation = AssetLoader.getFigure(asset);
		layoutAnimation();
	}

	private void layoutAnimation() {
		int sx = 0x10000;
		int sy = 0x10000;
		int dx = 0;
		int dy = 0;

		if (animation != null) {
			int dw = animation.getWidth();
			int dh = animation.getHeight();
			switch (transitionType) {
			case AFFINE_CENTER:
				dx = (GameScreen.screenWidth - dw) / 2;
				dy = (GameScreen.screenHeight - dh) / 2;
				break;

			case AFFINE_STRETCH:
				sx = (GameScreen.screenWidth << 16) / dw;
				sy = (GameScreen.screenHeight << 16) / dh;
				dy = dx = 0;
				break;

			// Scales both axes by the larger ratio so the image fills the screen and centres the
			// overflow off-edge: a 400x400 image on 800x600 gets sx = sy = 0x20000 (2.0), dx = 0
			// and dy = (600 - 800) / 2 = -100.
			case AFFINE_COVER:
				sx = sy = Math.max((GameScreen.screenWidth << 16) / dw,
						(GameScreen.screenHeight << 16) / dh);
				dx = (GameScreen.screenWidth - ((dw * sx) >> 16)) / 2;
				dy = (GameScreen.screenHeight - ((dh * sy) >> 16)) / 2;
				break;

			case AFFINE_DEVICE:
				// scale against the device screen size
				Platform.getMaxTextureSize();
				int vw = Platform.getScreenWidth() * 0x10000 >> 16;
				int vh = 0x10000 * Platform.getScreenHeight() >> 16;

				sx = (GameScreen.screenWidth << 16) / vw;
				sy = (GameScreen.screenHeight << 16) / vh;
				dx = (GameScreen.screenWidth - (GameScreen.screenWidth
						* dw / vw)) / 2;
				dy = (GameScreen.screenHeight - (GameScreen.screenWidth
						* dh / vw)) / 2;
				break;

			default:
				dx = dy = 0;
				break;
			}

			renderer.setScale(sx, sy);
			// The translation is fixed point as well.
			renderer.setTranslation(dx << 16, dy << 16);
		}
	}

	@Override
	public final void update() {
		// The loop repeats only when a fade ends, so the state it hands over to runs in the same
		// frame; every other path leaves after one pass.
		out: for (;;) {
			int time = (int) Platform.currentTimeMillis() - startTime;
			switch (state) {
			case STATE_FADE:
				++phaseTick;
				if (phaseTick > phaseLength) {
					state = nextState;
					continue out;
				}
				break;

			case STATE_START:
				state = STATE_LOGO;
				break;

			case STATE_LOGO:
				// True while less than 1000 ms have passed, so loading starts during the first
				// second of the logo.
				if (LOGO_DELAY - time > FADE_DURATION) {
					GameScreen.instance.loadNext();
					time = (int) Platform.currentTimeMillis() - startTime;
				}
				if (time > LOGO_DELAY)
					startPhase(0, 255, 10, STATE_NEXT_LOGO);
				break;

			case STATE_NEXT_LOGO:
				++loopCount;
				if (loopCount <= 0) {
					showFigure(MenuRoot.screenMargin + loopCount, AFFINE_CENTER, -1);
					startPhase(255, 0, 10, STATE_LOGO);
				} else {
					// The loading image is scaled to cover the screen and revealed by a fade from
					// 255 back to 0.
					showFigure(MenuRoot.itemHeight, AFFINE_COVER, 0);
					startPhase(255, 0, 10, STATE_LOADING);
				}
				// Starts the new fade at tick 1 and resets startTime, so STATE_FINISH measures its
				// 3500 ms from here.
				++phaseTick;
				startTime = (int) Platform.currentTimeMillis();
				break;

			case STATE_LOADING:
				// loadNext is called once per frame until it reports true.
				if (GameScreen.instance.loadNext())
					state = STATE_FINISH;
				break;

			case STATE_FINISH:
				if (time > 3500) {
					state = 0;
					GameScreen.instance.onLoaded();
				}
				break;

			default:
				break;
			}
			break;
		}
	}

	@Override
	public final void draw() {
		Gfx.clear(transitionArg);
		if (animation != null && !animation.isReleased())
			animation.draw(renderer);
		if (state == STATE_FADE) {
			int alpha = MathUtil.interpolate(fromValue, toValue, phaseTick,
					phaseLength);
			Drawing.drawBox(alpha << 24, 0.0F, 0.0F, GameScreen.screenWidth,
					GameScreen.screenHeight);
		}
	}

	private void startPhase(int fromValue, int toValue, int ticks, int nextState) {
		state = STATE_FADE;
		this.fromValue = fromValue;
		this.toValue = toValue;
		// The phase lasts ticks 1 to 10: each update adds one, and the update that reaches 11
		// hands over to nextState.
		phaseTick = 0;
		phaseLength = ticks;
		this.nextState = nextState;
	}
}
