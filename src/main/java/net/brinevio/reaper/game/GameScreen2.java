/*
 * Runs a level: start() prepares shared state, update() steps every live sprite, resolves
 * collisions, advances the level and moves the camera, and draw() paints the background, the world
 * under the camera translation, then the HUD and overlay in screen space. Sprites sit in a doubly
 * linked list between two sentinel objects, forward through neighborB and back through neighborC,
 * with a cached neighborA chain for iteration and a SpatialGrid for collisions and area queries.
 * Much state is static and read by other classes, such as the camera and level length in 16.16
 * fixed point. state is 1 while playing, 2 once the level has ended and 0 while the pause menu is
 * up.
 */
package net.brinevio.reaper.game;

public final class GameScreen2 extends mojo.Screen {
  public static GameScreen2 instance;
  static Scene currentScene;
  /**
   * Camera position in 16.16 fixed point, kept between the limits set by clampCamera().
   */
  static int frameCounter, scrollOffset, cameraX, cameraY;
  static HudPanel hud;
  static final ResultData result = new ResultData();
  static MapView levelDelegate;
  static Hero player;
  static int screenHeight, screenWidth;
  public short[] levelData;
  static int levelLength, targetHeight, mode, maxCameraY;
  private static int maxCameraX, minCameraY;
  /**
   * Six draw layers, each a singly linked list of widgets through parent, rebuilt every frame by
   * drawSprite().
   */
  private static final Widget2[] layerHeads;

  static {
    layerHeads = new Widget2[6];
  }

  private Widget overlay;
  /**
   * trackStart and trackEnd bound the frames over which the camera offsets of loadTrack() apply.
   */
  private int state, criticalOffset, savedState, weakOffset, touchState, trackStart, trackEnd;
  private boolean levelWon;
  private SpatialGrid spriteLayers;
  private GameObject sortedCache;
  private Background background;
  private mojo.RenderState track;
  /**
   * Sentinels: real sprites always lie between them, so insertion and removal need no null checks.
   */
  private final GameObject spriteHead, spriteTail;
  private final FadingText scoreText, comboText, blockedText, weakText, criticalText;
  private final FadeTransition fadeTransition;
  private MenuScreen menuScreen;

  public GameScreen2() {
    menuScreen = new MenuScreen();
    fadeTransition = new FadeTransition();
    spriteHead = new GameObject();
    spriteTail = new GameObject();
    scoreText = new FadingText();
    comboText = new FadingText();
    blockedText = new FadingText();
    weakText = new FadingText();
    criticalText = new FadingText();
  }

  @Override
  public final void readFields(final mojo.DataReader r) {
    // The static instance is set here, so GameScreen2.instance stays null until this screen has
    // been read.
    instance = this;
    levelData = r.readShortArray();
  }

  @Override
  public final void onEnter() {
    // Music is not restarted while paused (state 0) or in mode 1.
    if (state != 0 && mode != 1)
      NameTable.instance.playMusic(true);
  }

  @Override
  public final void onExit() {
  }

  @Override
  public final void onPause() {
    final GameObject tail = spriteTail;
    for (GameObject sprite = spriteHead.neighborB; sprite != tail; sprite = sprite.neighborB) {
    }
  }

  @Override
  public final void onResume() {
    final GameObject tail = spriteTail;
    for (GameObject sprite = spriteHead.neighborB; sprite != tail; sprite = sprite.neighborB) {
    }
    // Resuming from the pause menu restores the state that quit() saved; otherwise state is left
    // as is.
    if (state == 0) state = savedState;
  }

  @Override
  protected final void onBack() {
    quit();
  }

  public final void quit() {
    // Does nothing when already paused, so a second back press cannot overwrite savedState with 0.
    if (state != 0) {
      menuScreen.setTitle(localize("QUIT"), null);
      savedState = state;
      state = 0;
      AnimationSet.play(1194);
      NameTable.instance.pushState(menuScreen);
    }
  }

  public final void rebuild(final boolean quit) {
    // Leaving from the pause menu first restores the state saved by quit(), so won is judged on
    // the real game state.
    if (state == 0) state = savedState;
    // won holds only after pauseGame(): state 2 with levelWon set. It selects 16777215, which
    // FadeTransition draws as white.
    final boolean won = state == 2 && levelWon;
    // The hero's results go into the shared ResultData before the scene's HUD is updated.
    result.enemiesDefeated = player.killCount;
    result.introCleared = player.resurrected;
    result.tutorialCleared = player.foundRareLoot;
    currentScene.updateHud(quit, won, player.getHealthRatio(), player.getArmorRatio(), player.getAdrenalineRatio());
    if (mode != 1) NameTable.instance.playMusic(false);
    // Mode 1 is set by enter(). There a title target, or quit being true, switches at once with no
    // fade.
    if (mode == 1) {
      if (previous == MainMenuScreen.instance) {
        NameTable.instance.setState(MainMenuScreen.instance);
        return;
      }
      if (quit) {
        NameTable.instance.setState(previous);
        return;
      }
    }
    // The fade runs only when this screen is the current state; otherwise the scene is set with no
    // fade.
    if (mojo.GameScreen.instance.currentState() == this) {
      fadeTransition.begin(this, currentScene, won ? 16777215 : 11141120);
      NameTable.instance.assignState(fadeTransition);
    } else
      NameTable.instance.setState(currentScene);
  }

  @Override
  public final void onResize(final int n, final int n2) {
    mojo.GameScreen.instance.setupResolution();
    resetCamera();
  }

  /**
   * Recomputes everything that depends on screen size; clampCamera() also puts the camera back at
   * its start position.
   */
  private void resetCamera() {
    screenWidth = mojo.GameScreen.screenWidth;
    screenHeight = mojo.GameScreen.screenHeight;
    hud.updateLayout();
    background.layout();
    if (overlay != null)
      overlay.layout();
    clampCamera();
  }

  private void start(final Scene currentScene, final MapView levelDelegate, final MapContext mapContext) {
    // screenWidth is static and zero only before the first start(), so the texts, hero, HUD and
    // background are created once and reused by later levels.
    if (screenWidth == 0) {
      this.sortedCache = null;
      this.spriteHead.neighborB = this.spriteTail;
      this.spriteTail.neighborC = this.spriteHead;
      this.spriteLayers = new SpatialGrid();
      this.scoreText.start(mojo.TextMeasurer.get(0), 1);
      this.comboText.start(mojo.TextMeasurer.get(9), 1);
      this.weakText.start(MainGame.resources, 1);
      this.weakText.setText(localize("WEAK"), -65281);
      this.blockedText.start(MainGame.blockedFont, 1);
      this.blockedText.setText(localize("BLOCKED"), -16744193);
      this.criticalText.start(MainGame.criticalFont, 1);
      this.criticalText.setText(localize("CRITICAL"), -11776);
      // Offsets in 16.16 fixed point that lift the WEAK and CRITICAL labels one text line above
      // their numbers.
      this.weakOffset = MainGame.resources.lineHeight() << 16;
      this.criticalOffset = MainGame.criticalFont.lineHeight() << 16;
      GameScreen2.screenWidth = mojo.GameScreen.screenWidth;
      GameScreen2.screenHeight = mojo.GameScreen.screenHeight;
      GameScreen2.targetHeight = 100;
      GameScreen2.player = new Hero();
      GameScreen2.hud = new HudPanel();
      this.background = new Background();
      this.resetCamera();
    }
    GameScreen2.currentScene = currentScene;
    final int frameCounter = GameScreen2.frameCounter;
    // drop every sprite left over from the previous run
    GameObject e = this.sortedSprites();
    while (e != null) {
      // Only sprites whose deadline is not in the future get lateUpdate() and release();
      // removeSprite() gives a sprite Integer.MAX_VALUE after releasing it itself.
      if (e.deadline <= frameCounter) {
        e.lateUpdate();
        e.release();
        e.neighborB = null;
        e.neighborC = null;
      }
      e = e.neighborA;
    }
    // The list is emptied by relinking the sentinels, and frameCounter restarts at 0 so deadlines
    // from the old run do not carry over.
    this.sortedCache = null;
    this.spriteHead.neighborB = this.spriteTail;
    this.spriteTail.neighborC = this.spriteHead;
    this.spriteLayers.clearCounts();
    GameScreen2.frameCounter = 0;
    GameScreen2.levelDelegate = levelDelegate;
    this.state = 1;
    GameScreen2.levelDelegate.enter(this.background, mapContext);
    GameScreen2.scrollOffset = 0;
    // Level length in pixels times 65536; clampCamera() below reads it, so it must be set first.
    GameScreen2.levelLength = GameScreen2.levelDelegate.lastCount << 16;
    clampCamera();
    this.overlay = null;
    this.trackEnd = 0;
    this.levelWon = false;
    GameScreen2.levelDelegate.update();
  }

  private static void clampCamera() {
    // Example: a 3000-pixel level on a 1280-wide screen gives maxCameraX 1720 << 16; a level
    // narrower than the screen gives 0.
    GameScreen2.maxCameraX = Math.max(0, (GameScreen2.levelLength >> 16) - GameScreen2.screenWidth) << 16;
    // Unary minus binds before the shift. With screenHeight 720 and targetHeight 100, maxCameraY
    // is -620 << 16 and minCameraY is 2048 pixels less.
    GameScreen2.minCameraY = (GameScreen2.maxCameraY = -(GameScreen2.screenHeight - GameScreen2.targetHeight) << 16) - 134217728;
    GameScreen2.cameraX = 0;
    GameScreen2.cameraY = GameScreen2.maxCameraY;
  }

  @Override
  public final void update() {
    // Nothing moves while paused (state 0); in state 2 sprites and the HUD still run but the level
    // no longer advances.
    if (state != 0) {
      ++GameScreen2.frameCounter;
      final int frameCounter = GameScreen2.frameCounter;
      for (GameObject gameObject = this.sortedSprites(); gameObject != null; gameObject = gameObject.neighborA) {
        // A sprite added this frame has deadline equal to frameCounter and waits until the next
        // frame; a removed one has Integer.MAX_VALUE and is skipped even if the cached chain still
        // reaches it.
        if (frameCounter <= gameObject.deadline) continue;
        gameObject.onFrame();
      }
      // Collisions are resolved after every sprite has had its frame.
      this.spriteLayers.collidePairs();
      GameScreen2.hud.update();
      if (state == 1) GameScreen2.levelDelegate.advance();
      int centerX = screenWidth / 2;
      int centerY = screenHeight / 2 - 75;
      // The player is held at the horizontal centre and 75 pixels above the vertical centre: on a
      // 1280 by 720 screen, a player at x 2000 gives cameraX 1360 << 16 before clamping.
      GameScreen2.cameraX = MathUtil.clampToRange(GameScreen2.player.posX - (centerX << 16), 0, GameScreen2.maxCameraX);
      GameScreen2.cameraY = MathUtil.clampToRange(GameScreen2.player.posY - (centerY << 16), GameScreen2.minCameraY, GameScreen2.maxCameraY);
      if (GameScreen2.frameCounter < trackEnd) {
        // The track offset is added after clamping, so it may briefly push the camera past its
        // limits.
        final int[] sample = this.track.sample(GameScreen2.frameCounter - trackStart);
        GameScreen2.cameraY += sample[0];
      }
    }
  }

  /**
   * Starts a camera offset track from the current frame; update() samples it for track.length()
   * frames.
   */
  public final void loadTrack(final int n) {
    this.track = (mojo.RenderState)mojo.BaseEntry.get(n);
    this.trackStart = GameScreen2.frameCounter;
    this.trackEnd = GameScreen2.frameCounter + this.track.length();
  }

  public final void setOverlay(final Widget overlay) {
    this.overlay = overlay;
  }

  @Override
  public final void draw() {
    this.background.draw();
    mojo.Gfx.translate(-GameScreen2.cameraX, -GameScreen2.cameraY);
    // Layer lists are cleared each frame; the level's render() and each sprite's onDestroy() queue
    // widgets into them through drawSprite().
    for (int i = 0; i < 6; ++i)
      GameScreen2.layerHeads[i] = null;
    GameScreen2.levelDelegate.render();
    final GameObject head = this.spriteHead;
    // Sprites are visited from the last added to the first.
    for (GameObject g2 = this.spriteTail.neighborC; g2 != head; g2 = g2.neighborC)
      g2.onDestroy();
    // Layers run in index order, 0 first; within a layer the widget queued last comes first.
    for (int j = 0; j < 6; ++j)
      for (Widget2 widget2 = GameScreen2.layerHeads[j]; widget2 != null; widget2 = widget2.parent)
        widget2.update();
    // The camera translation is dropped so touch buttons, HUD and overlay are drawn in screen
    // coordinates.
    mojo.Gfx.reset();
    if (!InputConfig.altInput)
      GameScreen2.player.drawTouchButtons();
    GameScreen2.hud.draw();
    if (this.overlay != null)
      this.overlay.draw();
  }

  public final void addSprite(final GameObject gameObject) {
    final GameObject last = this.spriteTail.neighborC;
    // Links the sprite just before the tail sentinel and drops the cached chain so the next
    // sortedSprites() rebuilds it.
    gameObject.neighborB = last.neighborB;
    gameObject.neighborC = last;
    last.neighborB = gameObject;
    gameObject.neighborB.neighborC = gameObject;
    this.sortedCache = null;
    gameObject.deadline = GameScreen2.frameCounter;
    gameObject.update();
    gameObject.onPause();
    this.spriteLayers.insert(gameObject);
  }

  public final void removeSprite(final GameObject gameObject) {
    this.sortedCache = null;
    gameObject.neighborB.neighborC = gameObject.neighborC;
    gameObject.neighborC.neighborB = gameObject.neighborB;
    gameObject.neighborB = null;
    gameObject.neighborC = null;
    // Integer.MAX_VALUE keeps update() from calling onFrame() on this sprite if its current loop
    // still reaches it.
    gameObject.deadline = Integer.MAX_VALUE;
    gameObject.lateUpdate();
    this.spriteLayers.remove(gameObject);
    gameObject.release();
  }

  // links the sprites from tail to head through neighborA and caches the result
  private GameObject sortedSprites() {
    if (this.sortedCache != null)
      return this.sortedCache;
    final GameObject head = this.spriteHead;
    GameObject node = this.spriteTail.neighborC;
    GameObject sorted = null;
    // Walking backwards makes the chain run forwards: for sprites A, B, C added in that order,
    // C.neighborA is null, B.neighborA is C, and A is returned.
    while (node != head) {
      node.neighborA = sorted;
      final GameObject current = node;
      node = node.neighborC;
      sorted = current;
    }
    return this.sortedCache = sorted;
  }

  /**
   * Adds every sprite whose packedPos shares a bit with mask n, in list order.
   */
  public final void collectSprites(final ObjectList list, final int n) {
    final GameObject tail = this.spriteTail;
    for (GameObject g = this.spriteHead.neighborB; g != tail; g = g.neighborB)
      if ((g.packedPos & n) != 0x0)
        list.push(g);
  }

  public final void queryRect(final ObjectList list, final int n, final int n2, final int n3, final int n4, final int n5) {
    this.spriteLayers.queryRect(list, n, n2, n3, n4, n5);
  }

  /**
   * Pushes onto the front of layer n's list, so within a layer later calls are updated first.
   */
  public static void drawSprite(final Widget2 widget2, final int n) {
    widget2.parent = GameScreen2.layerHeads[n];
    GameScreen2.layerHeads[n] = widget2;
  }

  @Override
  public final int mapKey(final int n) {
    return n;
  }

  @Override
  public final void onKeyDown(final int n) {
    if (this.state == 1)
      GameScreen2.player.keyPressed(n);
  }

  @Override
  public final void onKeyUp(final int n) {
    if (this.state == 1)
      GameScreen2.player.keyReleased(n);
    super.onKeyUp(n);
  }

  @Override
  public final boolean onTouch(final int n, final int n2, final int[] array, final int[] array2) {
    if ((n | n2) <= 1) {
      // Touch coordinates are scaled by the 16.16 factors before the 100-pixel corner test.
      final int n3 = mojo.GameScreen.scaleX * array[0] >> 16;
      final int n4 = mojo.GameScreen.scaleY * array2[0] >> 16;
      // a single touch in the top-left corner is left for the pause button
      if (n3 < 100 && n4 < 100) return false;
    }
    if (!InputConfig.altInput) {
      // A touch handed to the hero cancels a pending corner press, so releasing afterwards does
      // not pause.
      this.touchState = 0;
      GameScreen2.player.handleTouches(n, n2, array, array2);
    }
    return true;
  }

  @Override
  public final void onPointerDown(final int n, final int n2) {
    // A press inside the top-left 100 by 100 area arms the pause; onPointerUp() acts on it.
    if (n < 100 && n2 < 100)
      this.touchState = 2;
  }

  @Override
  public final void onPointerMove(final int n, final int n2) {
  }

  @Override
  public final void onPointerUp(final int n, final int n2) {
    if (this.touchState == 2) this.handleCommand(this.touchState);
    this.touchState = 0;
  }

  @Override
  public final void onEvent(final int n, final Object o, final Object o2) {
    if (o instanceof Widget) this.handleCommand(((Widget)o).getId());
  }

  private void handleCommand(final int n) {
    // Only the low byte of the id selects the command; 2 opens the pause menu.
    switch (n & 0xFF) {
      case 2: {
        this.quit();
      }
    }
  }

  final void pauseGame() {
    // State 2 together with levelWon makes rebuild() choose the white fade. retry() uses the other
    // colour.
    this.state = 2;
    this.levelWon = true;
    this.rebuild(false);
  }

  final void retry() {
    this.state = 2;
    this.levelWon = false;
    this.rebuild(false);
  }

  /**
   * Shows "+n" at the given spot with a copy of the score text, added as an ordinary sprite.
   */
  public final void showBonus(final int posX, final int posY, final int n) {
    final mojo.TextBuffer cache = Transforms.cache;
    cache.clear();
    cache.append('+');
    mojo.NumberUtil.appendInt(cache, n);
    final FadingText fadingText = this.scoreText.copy();
    fadingText.setText(cache, 16737280);
    fadingText.setPosition(posX, posY, 15);
    this.addSprite(fadingText);
  }

  public final void showLoss(final int n, final int n2, final int n3, final int n4) {
    // The amount is negated so the number is written with a minus sign.
    this.addText(this.scoreText, n, n2, -n3, n4, 15);
  }

  private void addText(final FadingText e, final int posX, final int posY, final int n, final int n2, final int n3) {
    final mojo.TextBuffer cache = Transforms.cache;
    cache.clear();
    mojo.NumberUtil.appendInt(cache, n);
    final FadingText fadingText = e.copy();
    // The top byte is masked off: -65281 becomes 0xFF00FF.
    fadingText.setText(cache, n2 & 0xFFFFFF);
    fadingText.setPosition(posX, posY, n3);
    this.addSprite(fadingText);
  }

  public final void showBlocked(final int posX, final int posY) {
    final FadingText e = this.blockedText.copy();
    e.setPosition(posX, posY, 15);
    this.addSprite(e);
  }

  public final void showWeak(final int posX, final int n, final int n2) {
    final FadingText e = this.weakText.copy();
    // The label sits one font line above the number drawn at the same posY.
    e.setPosition(posX, n - this.weakOffset, 20);
    this.addSprite(e);
    this.addText(this.scoreText, posX, n, n2, -65281, 20);
  }

  public final void showCritical(final int posX, final int n, final int n2) {
    final FadingText e = this.criticalText.copy();
    e.setPosition(posX, n - this.criticalOffset, 20);
    this.addSprite(e);
    this.addText(this.comboText, posX, n, n2, -11776, 20);
  }

  public static void playEffect(final Animation animation, final int n) {
    // A sound id of -1 means none; sounds are also skipped once the level has ended and for
    // animations outside the view.
    if (n != -1 && GameScreen2.instance.state != 2 && isOnScreen(animation)) AnimationSet.play(n);
  }

  public static boolean isOnScreen(final Animation animation) {
    final IntRect bounds = animation.getBounds();
    final int cameraX = GameScreen2.cameraX;
    final int cameraY = GameScreen2.cameraY;
    // The view rectangle runs from the camera to the camera plus the screen size, all in 16.16
    // fixed point.
    return bounds.overlaps(cameraX, cameraY, (NameTable.screenWidth << 16) + cameraX, (NameTable.screenHeight << 16) + cameraY);
  }

  public static boolean isAnimationFinished(final Animation animation) {
    // True once the animation's top edge, in pixels, lies below targetHeight.
    return animation.getBounds().top >> 16 > GameScreen2.targetHeight;
  }

  public final void enter(final Scene scene, final MapView mapView, final MapContext mapContext) {
    GameScreen2.mode = 1;
    this.start(scene, mapView, mapContext);
    // start() clears overlay, so the touch zones overlay must be set after it; it is skipped when
    // alternative input is on.
    if (!InputConfig.altInput) this.overlay = TouchZones.get();
  }

  public final void restart(final Scene scene, final MapView mapView, final MapContext mapContext) {
    // Mode 0 plays music and skips the mode 1 shortcuts in rebuild().
    GameScreen2.mode = 0;
    this.start(scene, mapView, mapContext);
  }
}
