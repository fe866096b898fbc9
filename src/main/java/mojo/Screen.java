/*
 * Base class for game states, with every hook empty by default. Lifecycle calls go through
 * setActive to onResume/onPause and through setPaused to onExit/onEnter. Keys pass through mapKey
 * before onKeyDown and onKeyUp. A back release ends in onBack, which returns to previous or, with
 * none, exits the game.
 */
package mojo;

/**
 * One state of the game: the engine updates and draws the current one and hands it the input.
 * setActive follows the app lifecycle and the front position (onResume/onPause); setPaused(true)
 * leaves the screen and setPaused(false) enters it (onExit/onEnter), as the fade transitions call
 * them. Keys come through mapKey, so a screen that wants the raw codes maps them to themselves.
 */
public class Screen
  extends BaseEntry
{
  // The state to return to
  public Screen previous;
  
  public Screen() {}
  
  public void onEnter() {}
  
  public void onExit() {}
  
  public void onPause() {}
  
  public void onResume() {}
  
  public void setActive(boolean active)
  {
    if (active) {
      onResume();
    } else {
      onPause();
    }
  }
  
  public void setVisible(boolean visible) {}
  
  public void setPaused(boolean paused)
  {
    // Pausing means leaving, not suspending: true runs onExit.
    if (paused) {
      onExit();
    } else {
      onEnter();
    }
  }
  
  public void update() {}
  
  public void draw() {}
  
  public void onResize(int width, int height) {}
  
  /**
   * Typed characters (0x10000 | char) and the pointer buttons (0x20000, 0x40000) are dropped here;
   * the game codes (1 menu, 2 back, 3..6 up/down/left/right, 7 select, 9, 14, 15) pass unchanged.
   * A result of 0 is not delivered.
   */
  public int mapKey(int key)
  {
    // 0x70000 covers the bits 0x10000, 0x20000 and 0x40000. For example, 0x10041 and 0x20000 map
    // to 0, while 2 stays 2.
    return (key & 0x70000) != 0 ? 0 : key;
  }
  
  public void onKeyDown(int key) {}
  
  // Back (key 2) acts on release; screens that handle keys themselves pass releases on here
  public void onKeyUp(int key)
  {
    // A subclass that overrides onKeyUp without calling this loses the default back behaviour.
    if (key == 2) {
      onBack();
    }
  }
  
  // A character typed on a keyboard
  public void keyTyped(char c) {}
  
  // Sticks and triggers as 16.16: left x, left y, right x, right y, left trigger, right trigger
  public void onKeyStates(int[] states) {}
  
  /**
   * before and after are bit masks of the pointer indices held down before and after this event; xs
   * and ys are the pointers' screen pixels by index. Returning false hands the first pointer to
   * onPointerDown/Move/Up in virtual units.
   */
  public boolean onTouch(int before, int after, int[] xs, int[] ys)
  {
    // The default lets every touch fall through to the single-pointer callbacks.
    return false;
  }
  
  public void onPointerDown(int x, int y) {}
  
  public void onPointerMove(int x, int y) {}
  
  public void onPointerUp(int x, int y) {}
  
  /**
   * Closes the screen: the state it was opened from becomes current again. Closing the first
   * screen ends the game.
   */
  protected void onBack()
  {
    // previous is set by whoever opens the screen; a null previous marks the first screen.
    if (previous != null) {
      GameScreen.instance.setState(previous);
    } else {
      Platform.view.exit();
    }
  }
}
