/*
 * Base class for screens that host play and the screens pushed over it; most hooks are empty
 * defaults for subclasses. A single Thruster is shared by all scenes as a static, created on the
 * first getThruster(), and it sees key input before the base handling.
 */
package net.brinevio.reaper.game;

public class Scene extends mojo.Screen {
  private static Thruster thruster;
  protected boolean suspended;

  public void openSkills() {
  }

  public PlayerStats getStats() {
    return null;
  }

  protected void updateHud(final boolean b, final boolean b2, final int n, final int n2, final int n3) {
  }

  /**
   * Sets previous to this, so the pushed screen can return here. suspended stays true until
   * onStatePopped().
   */
  public void onStatePushed(final mojo.Screen screen) {
    this.suspended = true;
    screen.previous = this;
    screen.onEnter();
    mojo.GameScreen.instance.assignState(screen);
  }

  /**
   * Undoes onStatePushed(): clears suspended, lets the popped screen exit and makes this scene the
   * state again.
   */
  public void onStatePopped(final mojo.Screen screen) {
    this.suspended = false;
    screen.onExit();
    mojo.GameScreen.instance.assignState(this);
  }

  public void onInventoryChanged() {
  }

  public static Thruster getThruster() {
    if (Scene.thruster == null) {
      (Scene.thruster = new Thruster()).start(1036);
    }
    return Scene.thruster;
  }

  @Override
  public final void onKeyUp(final int n) {
    // A key release the thruster handles is not passed on.
    if (Scene.thruster == null || !Scene.thruster.tryBoostOff(n)) {
      super.onKeyUp(n);
    }
  }

  @Override
  public void onKeyStates(final int[] array) {
    if (Scene.thruster != null) {
      // The thruster reads key states before the base handling.
      Scene.thruster.applyInput(array);
    }
    super.onKeyStates(array);
  }

  public static void flushThruster() {
    if (Scene.thruster != null) {
      Scene.thruster.reset();
    }
  }
}
