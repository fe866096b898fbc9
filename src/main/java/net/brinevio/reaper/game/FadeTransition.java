/*
 * Plays a fade between two screens while the transition itself is the active state. update() ticks
 * only the screen being faded and steps the overlay alpha, and draw() paints that screen and then
 * a full-screen box in the fade colour. begin() must be called before update() or draw(), since
 * both use activeScene, which startFade() sets.
 */
package net.brinevio.reaper.game;

/**
 * Two-phase fade. The outgoing screen fades to the tint over 20 steps, the screens swap, and the
 * incoming screen fades back over 15 steps. phase holds the stage: 1 out, 2 in, 0 done.
 */
public final class FadeTransition extends mojo.Screen {
  private mojo.Screen activeScene;
  private mojo.Screen incomingScene;
  private mojo.Screen outgoingScene;
  private int step, totalSteps, fromAlpha, toAlpha, currentAlpha, phase, tint;

  /**
   * Back presses are ignored so the fade cannot be interrupted.
   */
  @Override
  protected final void onBack() {
  }

  public final void begin(final mojo.Screen outgoingScene, final mojo.Screen incomingScene, final int tint) {
    this.tint = tint;
    this.outgoingScene = outgoingScene;
    this.incomingScene = incomingScene;
    // The outgoing screen stays not visible from here on; only the incoming one is made visible,
    // when phase 2 ends.
    this.outgoingScene.setVisible(false);
    this.phase = 1;
    this.startFade(this.outgoingScene, 0, 255, 1, 20);
  }

  @Override
  public final void update() {
    // A fade lasts totalSteps updates; the update after the last step switches phase instead of
    // ticking the screen.
    if (this.step > this.totalSteps) {
      if (this.phase == 1) {
        this.outgoingScene.setActive(false);
        this.outgoingScene.setPaused(true);
        mojo.Platform.collectReferences();
        this.incomingScene.setActive(true);
        this.incomingScene.setPaused(false);
        this.phase = 2;
        this.startFade(this.incomingScene, 255, 0, 1, 15);
      } else if (this.phase == 2) {
        this.phase = 0;
        // The incoming screen becomes the state directly, so this transition stops receiving
        // updates.
        mojo.GameScreen.instance.assignState(this.incomingScene);
        this.incomingScene.setVisible(true);
      }
    } else {
      this.activeScene.update();
      this.currentAlpha = MathUtil.interpolate(this.fromAlpha, this.toAlpha, this.step, this.totalSteps);
      ++this.step;
    }
  }

  private void startFade(final mojo.Screen activeScene, final int fromAlpha, final int toAlpha, final int step, final int totalSteps) {
    this.activeScene = activeScene;
    this.step = 1;
    this.totalSteps = totalSteps;
    this.fromAlpha = fromAlpha;
    this.toAlpha = toAlpha;
    // Alpha for step 1 is computed now so draw() has a value before the first update().
    this.currentAlpha = MathUtil.interpolate(this.fromAlpha, this.toAlpha, this.step, this.totalSteps);
  }

  @Override
  public final void onResize(final int width, final int height) {
    this.activeScene.onResize(width, height);
  }

  @Override
  public final void draw() {
    this.activeScene.draw();
    // A white tint is drawn as a grey level equal to currentAlpha; any other tint keeps its colour
    // with currentAlpha as alpha.
    mojo.Drawing.drawBox((this.tint == 16777215) ? mojo.Drawing.packGray(this.currentAlpha) : mojo.Drawing.applyAlphaColor(this.tint, this.currentAlpha, 0), 0.0f, 0.0f, mojo.GameScreen.screenWidth, mojo.GameScreen.screenHeight);
  }
}
