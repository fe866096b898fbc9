package net.brinevio.reaper.game;

/**
 * Base for scenes that can push a child screen and then be returned to. The Thruster is shared by
 * all scenes.
 */
public class Scene extends mojo.Screen {
  private static Thruster thruster;
  protected boolean active;

  protected void onStart() {
  }

  public PlayerStats getPlayerStats() {
    return null;
  }

  protected void updateHud(final boolean b, final boolean b2, final int n, final int n2, final int n3) {
  }

  /**
   * Sets next to this, so the pushed screen can return here. active stays true until pop().
   */
  protected void push(final mojo.Screen screen) {
    this.active = true;
    screen.next = this;
    screen.onEnter();
    mojo.GameScreen.instance.assignState(screen);
  }

  protected void pop(final mojo.Screen screen) {
    this.active = false;
    screen.onExit();
    mojo.GameScreen.instance.assignState(this);
  }

  protected void onReset() {
  }

  public static Thruster getThruster() {
    if (Scene.thruster == null) {
      (Scene.thruster = new Thruster()).load(1036);
    }
    return Scene.thruster;
  }

  @Override
  public final void onKeyUp(final int n) {
    // A key-up reaches the default handling only if no Thruster exists or it does not consume the
    // key.
    if (Scene.thruster == null || !Scene.thruster.consumeKey(n)) {
      super.onKeyUp(n);
    }
  }

  @Override
  public void onKeyStates(final int[] array) {
    if (Scene.thruster != null) {
      Scene.thruster.feed(array);
    }
    super.onKeyStates(array);
  }

  public static void flushThruster() {
    if (Scene.thruster != null) {
      Scene.thruster.reset();
    }
  }
}
