/*
 * Shows a horizontally scrolling carousel of items read from a data stream, each with a sprite, a
 * wrapped title and a link that is opened when the centre item is chosen. The position is a 16.16
 * fixed-point item index: keys, taps and drags set targetPos, update eases scrollPos toward it,
 * and drawBackground passes each nearby item's offset from scrollPos to drawItem, which places it
 * using the anglePresets keyframes. readFields must run before initScene. Sprites exist only
 * between onEnter and onExit, so drawing and the tap hit-test rely on the screen having been
 * entered.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.ByteUtils;
import mojo.DataReader;
import mojo.GameScreen;
import mojo.Gfx;
import mojo.Image;
import mojo.Platform;
import mojo.TextMeasurer;
import mojo.Text;

public final class CarouselScreen extends MenuScreen2 {
	public static CarouselScreen instance;

	public String selectedName;

	private String[] links;
	private String[] keys;
	private int[] ids;
	private String[] titles;
	private Image[] sprites;
	private int scrollPos, targetPos;
	private Text titleLabel;
	private int touchX, touchY;
	private int dragStart;
	private boolean dragged;
	private int lastIndex = -1;
	private final Matrix3D rotation = new Matrix3D();
	private final Matrix3D camera = new Matrix3D();

	@Override
	public final void readFields(DataReader reader) {
		instance = this;
		// Reads, in order, the selected id, the item count, and then for each item a key, an id, a
		// localized title and a link; selectedName becomes the link of the last item whose id
		// matches, and is left unchanged if none does.
		final int selectedId = reader.readShort();
		final int count = reader.readShort();
		links = new String[count];
		keys = new String[count];
		ids = new int[count];
		titles = new String[count];
		sprites = new Image[count];
		for (int i = 0; i < count; ++i) {
			final String key = reader.readAscii();
			final int id = reader.readShort();
			final String title = localize(reader.readAscii());
			final String link = reader.readAscii();
			keys[i] = key;
			ids[i] = id;
			titles[i] = title;
			links[i] = link;
			if (selectedId == id) selectedName = link;
		}

		// Starts on the middle item, rounding down for even counts: 5 items give index 2 (0x20000)
		// and 4 items give index 1.
		scrollPos = (((count + 1) / 2) - 1) << 16;
		targetPos = scrollPos;
	}

	@Override
	protected final void initScene() {
		super.initScene();
		final TextMeasurer f = MenuRoot.hintFont;
		// Replaces each title with its text wrapped to width 700 in the hint font; update later
		// hands these to titleLabel.
		for (int i = 0, n = keys.length; i < n; ++i) {
			final String t = titles[i];
			titles[i] = f.wrap(700, t);
		}
		// -1 marks that no drag is in progress, so onPointerMove ignores moves and onPointerUp defers to
		// the menu.
		dragStart = -1;
		titleLabel = f.createNode();
	}

	@Override
	public final void onResize(int w, int h) {
		super.onResize(w, h);
		// setupCamera depends on the screen size, so it is rebuilt on every resize as well as on
		// entry.
		this.setupCamera();
	}

	@Override
	public final void onEnter() {
		super.onEnter();
		this.setupCamera();
		for(int i = 0, n = keys.length; i < n; ++i) {
			// Loads one sprite per item by its id; onExit releases them and sets the slots back to
			// null.
			sprites[i] = AssetLoader.getFigure(ids[i]);
		}
	}

	@Override
	public final void onExit() {
		super.onExit();
		GameScreen.instance.releaseResources();
		for(int i = 0, n = keys.length; i < n; ++i) {
			final Image s = sprites[i];
			if(s != null) {
				s.release();
				sprites[i] = null;
			}
		}
	}

	/**
	 * Builds the view matrix in 16.16 fixed point from the current screen size: a frustum from
	 * quarter- and half-screen values, multiplied by a transform that flips y and shifts by half
	 * the width and by the far distance, then hands it to Gfx.
	 */
	private void setupCamera() {
		final int sw = (GameScreen.screenWidth) << 16;
		final int sh = (GameScreen.screenHeight) << 16;
		final int fov = sh / 4;
		final int near = sw / 4;
		final int far = sh / 2;
		this.camera.setFrustum(near, fov, far, far * 3);

		rotation.setIdentity();
		rotation.setScale(65536, -65536, 65536);
		rotation.translateLocal(-(sw / 2), -far, far * -2);
		camera.multiply(camera, rotation);

		Gfx.setViewMatrix(camera);
	}

	@Override
	public final void onKeyDown(int k) {
		switch(k) {
		// Key 5 steps one item left and 6 one item right, clicking only when the target is not
		// already at that end; key 7 opens the centre item's link through onItemChosen(2).
		case 5:
			if(targetPos > 0) {
				GameScreen.instance.playClick();
				targetPos -= 0x10000;
			}
			break;
		case 6:
			final int n = keys.length;
			if(targetPos < ((n - 1) << 16)) {
				GameScreen.instance.playClick();
				targetPos += 0x10000;
			}
			break;
		case 7:
			onItemChosen(2);
			break;
		default:
			super.onKeyDown(k);
			break;
		}
	}

	@Override
	public final void onPointerDown(int x, int y) {
		// Touches in the bottom 128 pixels go to the menu; anywhere else a touch starts a possible
		// drag from the current scroll position.
		if(y > (GameScreen.screenHeight - 128)) {
			dragStart = -1;
			super.onPointerDown(x, y);
		} else {
			touchX = x;
			touchY = y;
			dragged = false;
			dragStart = scrollPos;
		}
	}

	@Override
	public final void onPointerMove(int x, int y) {
		if(dragStart == -1) return;
		int dx = touchX - x;
		final int dy = touchY - y;
		if(!dragged) {
			// A move counts as a drag once it strays more than 6 pixels (x plus y distance) from
			// the touch, and it stays one until release.
			dragged = (Math.abs(dx) + Math.abs(dy)) > 6;
		}
		// 400 pixels of horizontal movement equal one item: a 200-pixel leftward move gives (200
		// << 16) / 400 = 0x8000, half an item toward higher indices.
		final int range = 400;
		dx <<= 16;
		dx /= range;

		final int n = keys.length;
		targetPos = MathUtil.clampToRange(dragStart + dx, 0, (n - 1) << 16);
	}

	@Override
	public final void onPointerUp(int x, int y) {
		if(dragStart == -1) {
			super.onPointerUp(x, y);
		} else {
			onPointerMove(x, y);
			// Rounds the target to the nearest whole item: 0x18000 becomes 0x20000, while 0x17FFF
			// becomes 0x1FFFF and then 0x10000.
			targetPos = targetPos + 0x8000;
			targetPos >>= 16;
			targetPos <<= 16;
			if(!dragged) {
				// Without a drag the touch is a tap; the hit boxes use the centre sprite's
				// unscaled size and the 360 baseline that drawItem anchors it to.
				int n = scrollPos + 0x8000;
				n >>= 16;
				final Image s = sprites[n];

				final int width = s.getWidth();
				final int height = s.getHeight();
				final int top = 360 - height;
				final int left = (GameScreen.screenWidth - width) / 2;
				// A tap on the centre item picks it, taps beside it scroll
				final int item = ByteUtils.contains(x, y, left, top, width, height) ? 7 :
						ByteUtils.contains(x, y, 0, top, left, height) ? 5 :
								ByteUtils.contains(x, y,  GameScreen.screenWidth - left, top, left, height) ? 6 :
										-1;
				if(item != -1) onKeyDown(item);
			}
			dragged = false;
			dragStart = -1;
		}
	}

	@Override
	public final void update() {
		int dx = targetPos - scrollPos;
		// Moves at most 0x2000, an eighth of an item, per update, so a one-item step takes 8
		// updates.
		dx = MathUtil.clampToRange(dx, -0x2000, 0x2000);
		scrollPos += dx;

		int n = scrollPos + 0x8000;
		n >>= 16;
		// The label changes only when the rounded index does; because lastIndex starts at -1, the
		// first update always sets it.
		if(lastIndex != n) {
			lastIndex = n;
			final String t = titles[n];
			titleLabel.setText(t, 16);
		}
	}

	@Override
	public final void drawBackground() {
		Gfx.clear(0);

		final int w = GameScreen.screenWidth / 2;
		final int h = 360;
		final int n = keys.length;
		int curIndex = scrollPos + 0x8000;
		curIndex >>= 16;
		// Draws up to two items on each side, outermost first, and the centre item last. An item's
		// depth is its offset from scrollPos plus 0x20000, so the centre sits at 0x20000 (keyframe
		// row 2) and its neighbours at 0x10000 and 0x30000; depths are kept within 0 to 0x40000,
		// the span of rows 0 to 4.
		for(int i = Math.max(curIndex - 2, 0); i < curIndex; ++i) {
			final int depth = (i << 16) + 0x20000 - scrollPos;
			if(depth >= 0) drawItem(w, h, depth, sprites[i]);
		}
		for(int i = Math.min(curIndex + 2, n - 1); i > curIndex; --i) {
			final int depth = (i << 16) + 0x20000 - scrollPos;
			if(depth <= 0x40000) drawItem(w, h, depth, sprites[i]);
		}
		drawItem(w, h, (curIndex << 16) + 0x20000 - scrollPos, sprites[curIndex]);

		final int tx = GameScreen.screenWidth / 2;
		titleLabel.draw(tx, 400, 20);
	}

	// Five keyframes of: x offset, y offset, angle in degrees, scale in percent, brightness
	private static final int[] anglePresets = {
		-400, -80,  100, 50, 100,
		-280, -40,   75, 60, 180,
		   0,   0,    0, 100, 255,
		 280, -40,  -75, 60, 180,
		 400, -80, -100, 50, 100,
	};

	/**
	 * Shared scratch matrix; drawItem resets it with setIdentity before each of its two draws.
	 */
	private static Matrix3D m = new Matrix3D();

	private static void drawItem(int x, int y, int depth, Image s) {
		// The integer part of depth picks keyframe row a1 and its low 16 bits give the fraction
		// toward row a2, which is capped at the last row, 4.
		final int BATCH_LENGHT = 5 * 5; // 5 values per keyframe * 5 keyframes
		final int a1 = depth >> 16;
		final int a2 = Math.min(a1 + 1, (BATCH_LENGHT / 5) - 1);
		final int b1 = a1 * 5;
		final int b2 = a2 * 5;
		final int fraction = (0xffff & depth);

		int i = b1;
		// After i++ the second index is i + b2 - b1 - 1 = b2 + k, so each field pairs entry k of
		// row a1 with entry k of row a2. For depth 0x18000 this gives a1 = 1, a2 = 2 and fraction
		// 0x8000, and the x pair is -280 and 0, both handed to MathUtil.randomInRange with the
		// fraction.
		int x1 = MathUtil.randomInRange(anglePresets[i++], anglePresets[i + b2 - b1 - 1], fraction) + x;
		int y1 = MathUtil.randomInRange(anglePresets[i++], anglePresets[i + b2 - b1 - 1], fraction) + 360;
		// degrees to 16.16 fixed-point radians
		int angle = MathUtil.randomInRange(anglePresets[i++], anglePresets[i + b2 - b1 - 1], fraction)* 205888 / 180;
		int scale = MathUtil.randomInRange(anglePresets[i++], anglePresets[i + b2 - b1 - 1], fraction) * 65536 / 100;
		int brightness = MathUtil.randomInRange(anglePresets[i++], anglePresets[i + b2 - b1 - 1], fraction);
		// The reflection gets a third of the brightness, so 255 gives 85.
		int reflection = brightness / 3;

		int sw = -s.getWidth() / 2;
		int sh = -s.getHeight();
		// Rotates, moves to the keyframe point and scales, then shifts the sprite by minus half
		// its width and minus its height, so its bottom centre lands on that point.
		m.setIdentity();
		m.rotate(angle);
		m.translate(x1 << 16, y1 << 16, 0);
		m.scale(scale, scale, scale);
		m.translateLocal(sw << 16, sh << 16, 0);

		s.setColor(grayColor(brightness));
		s.draw(m);

		// Mirrored, darker reflection below the item
		m.setIdentity();
		m.rotate(angle);
		m.translate(x1 << 16, y1 << 16, 0);
		// Negating the y scale mirrors the sprite about that same bottom edge.
		m.scale(scale, -scale, scale);
		m.translateLocal(sw << 16, sh << 16, 0);

		s.setColor(grayColor(reflection));
		s.draw(m);
	}

	/**
	 * Packs an opaque gray with level in each of the red, green and blue bytes; level must stay
	 * within 0 to 255 so that the channels do not overlap.
	 */
	private static int grayColor(int level) {
		return 0xFF000000 | (level << 16) | (level << 8) | level;
	}

	/**
	 * The carousel adds no list entries; its only controls are the two buttons from addExtraItems.
	 */
	@Override
	protected final void addItems(Container container) {
	}

	@Override
	protected final void addExtraItems(Container container) {
		// Button ids 1 and 2 are the values onItemChosen receives: 1 goes back and 2 opens the
		// centre link.
		addButton(container, 1, null, AssetLoader.getAtlasEntry(MenuRoot.lineSpacing), -1).getLayoutParams().marginLeft = 0;

		addAltButton(container, 2, null, AssetLoader.getAtlasEntry(MenuRoot.padding), -1).getLayoutParams().marginRight = 0;
	}

	@Override
	public final void run() {
		// Opens the link of the item nearest scrollPos, not targetPos, then leaves the screen.
		int n = scrollPos + 0x8000;
		n >>= 16;
		Platform.openUrl(links[n]);
		goBack();
	}

	@Override
	protected final void onItemChosen(final int k) {
		switch(k) {
		case 1:
			onBack();
			break;
		case 2:
			GameScreen.instance.playClick();
			run();
			break;
		}
	}
}
