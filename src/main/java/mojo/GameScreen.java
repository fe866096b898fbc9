/*
 * The base of the game's top-level screen. It owns the running state as a Screen, switches states
 * through one shared fade transition, and fixes the virtual resolution and its scale factors. It
 * routes touch and key input from the view to the running state, and keeps the drop and key-owner
 * masks that filter that input.
 */
package mojo;

import net.brinevio.reaper.game.MathUtil;

public abstract class GameScreen
  extends Screen
{
  /**
   * Every constructor call sets this, so it names the GameScreen built last.
   */
  public static GameScreen instance;
  public static boolean paused;
  /**
   * Counts ticks, not draws, and goes up after each state update.
   */
  public static int frameCount;
  private FadeTransition transition;
  /**
   * The running state; while a fade runs, this is the transition object itself.
   */
  Screen stateStack;
  /**
   * The virtual size in game units set by setResolution, not the surface size in pixels.
   */
  public static int screenWidth;
  public static int screenHeight;
  public static int viewportScale;
  public static int scaleX;
  public static int scaleY;
  /**
   * 16.16 factors from virtual units back to screen pixels; 1920 over 1440 gives 87381.
   */
  public static int invScaleX;
  public static int invScaleY;
  
  public static String getLanguage()
  {
    return Loader.language;
  }
  
  public static String getStringAt(int i)
  {
    return Loader.strings[i];
  }
  
  // The width range is fixed at 960..1440; only the minimum height is taken from the arguments.
  public static void setResolution(int minWidth, int maxWidth, int minHeight)
  {
    int screenW = Platform.getScreenWidth();
    int screenH = Platform.getScreenHeight();
    
    int widthClamped = MathUtil.clampToRange(screenW, 960, 1440);
    // A 1920x1080 screen clamps to 1440 and gives height 810. An 800x480 screen gives 960x576.
    int scaledHeight = widthClamped * screenH / screenW;

    if (scaledHeight < minHeight)
    {
      // Width is recomputed to keep the aspect ratio and may exceed 1440. For 1280x480 with
      // minimum 540 it becomes 1440.
      widthClamped = minHeight * screenW / screenH;
    }
    else
    {
      // Otherwise the height derived from the clamped width is used, and minHeight carries it to
      // screenHeight.
      minHeight = scaledHeight;
    }

    // Rounds the width up to an even number.
    screenWidth = widthClamped + 0x1 & 0xfffffffe;
    screenHeight = minHeight;

    // 16.16 factors for virtual units per screen pixel. 1440 / 1920 gives 49152, which is 0.75.
    scaleX = screenWidth * 65536 / Platform.getScreenWidth();
    scaleY = screenHeight * 65536 / Platform.getScreenHeight();

    invScaleX = Platform.getScreenWidth() * 65536 / screenWidth;
    invScaleY = Platform.getScreenHeight() * 65536 / screenHeight;

    // A 16.16 factor times a plain number, shifted back; for example, 0.75 (49152) with a scale of
    // 320 gives 240.
    viewportScale = scaleX * Platform.getScreenScale() >> 16;

    Gfx.setOrtho(0,
      screenWidth << 16,
      screenHeight << 16,
      0, -65536, 65536);
  }
  
  public GameScreen()
  {
    instance = this;
  }
  
  public abstract BaseEntry createEntry(int paramInt);
  
  public boolean shouldContinue()
  {
    return true;
  }
  
  public void tick()
  {
    // Only the running state updates, which during a fade is the transition object.
    stateStack.update();
    frameCount += 1;
  }
  
  public void setupResolution()
  {
    setResolution(0x3c0, 0x5a0, 0x21c);
  }
  
  /**
   * While a transition runs, this reports its target.
   */
  public final Screen currentState()
  {
    return stateStack == transition ? transition.target : stateStack;
  }
  
  public final void setState(Screen paramGameState)
  {
    // While a transition is running, a new state is queued rather than starting a second
    // transition.
    if (stateStack == paramGameState) {
      // Setting the running state again does nothing; during a fade, this compares against the
      // transition, not its target.
      return;
    }
    if (stateStack == transition)
    {
      transition.queueNext(paramGameState);
    }
    else
    {
      // The fade gets the outgoing and incoming states and stands as the running state in their
      // place.
      transition.start(stateStack, paramGameState);
      stateStack = transition;
    }
  }
  
  public final void pushState(Screen paramGameState)
  {
    // The link is set before switching, so previous is the state current at the call (during a
    // transition, the state it leads to).
    paramGameState.previous = currentState();
    setState(paramGameState);
  }
  
  public final void assignState(Screen paramGameState)
  {
    // Replaces the current state directly, with no transition.
    stateStack = paramGameState;
  }
  
  public void onCreate()
  {
    Platform.getScreenWidth();
    Platform.getScreenHeight();
    // init must run before setState, since the transition object is created here.
    transition = new FadeTransition();
    // A plain Screen, so that tick, draw and input have a state before the first setState.
    stateStack = new Screen();
  }
  
  public void onResume()
  {
    // Only the running state is told, which during a fade is the transition.
    stateStack.setActive(true);
  }
  
  public void onPause()
  {
    stateStack.setActive(false);
  }
  
  public boolean handleKey(int paramInt)
  {
    return false;
  }
  
  public void onWindowFocus(int paramInt, boolean paramBoolean) {}
  
  public void onLowMemory() {}
  
  public void onBackPressed() {}
  
  public void onDestroy() {}
  
  public void onStop() {}
  
  public void detectFeatures() {}
  
  public void playClick() {}
  
  public void notifyFocusMoved() {}
  
  // Frames are drawn continuously, so a change shows on the next one.
  public void repaint() {}
  
  public boolean isFlagSet(int flag)
  {
    return false;
  }
  
  public void setFlag(int flag, boolean enabled) {}
  
  /**
   * One loading stage per call; true once loading has finished.
   */
  public boolean loadNext()
  {
    return true;
  }
  
  public void onLoaded() {}
  
  /**
   * The loading screen becomes the state at once, without a fade.
   */
  public final void setLoadingScreen(Screen screen)
  {
    assignState(screen);
  }
  
  /**
   * Shows the screen that is entry id of the game package, on top of the current one when push is
   * set, else in its place.
   */
  public final void showScreen(int id, boolean push)
  {
    // The cast throws ClassCastException if the entry is not a Screen, and the package must
    // already be loaded.
    Screen screen = (Screen) BaseEntry.get(id);
    if (push) {
      pushState(screen);
    } else {
      setState(screen);
    }
  }
  
  public void releaseResources()
  {
    Platform.collectReferences();
  }
  
  @Override
  public void draw()
  {
    stateStack.draw();
  }
  
  @Override
  public void onResize(int width, int height)
  {
    // The virtual size is recomputed first, so the state sees the new screenWidth and
    // screenHeight.
    setupResolution();
    stateStack.onResize(width, height);
  }
  
  @Override
  public void onKeyStates(int[] states)
  {
    stateStack.onKeyStates(states);
  }
  
  @Override
  public void keyTyped(char c)
  {
    stateStack.keyTyped(c);
  }
  
  // Pointer indices held down, and those whose events are dropped until they are lifted
  private int heldPointers;
  private int droppedPointers;
  
  /**
   * The pointers now held down are ignored until they are lifted, so a touch that opened a screen
   * does not go on into it.
   */
  public void resetInput()
  {
    droppedPointers = heldPointers;
  }
  
  /**
   * A touch from the view: action 0 down, 1 move, 2 up of pointer index; held and pressed are masks
   * of pointer indices; xs and ys are screen pixels by index. The state gets onTouch first; if it
   * returns false, pointer 0 goes to onPointerDown/Move/Up in virtual units.
   */
  public final void dispatchTouch(int action, int index, int held, int pressed, int[] xs, int[] ys)
  {
    // index is the pointer id; for example, index 2 gives bit 4.
    int bit = 1 << index;
    if (action == 0) {
      // A new press on a pointer always ends its drop, so the new touch is delivered.
      droppedPointers &= ~bit;
    }
    // Read before the trim below, so the release of a dropped pointer is still swallowed even
    // though its bit is then cleared.
    boolean dropped = (droppedPointers & bit) != 0;
    // Lifted pointers leave the drop mask, so their next press is delivered.
    droppedPointers &= held;
    int before = heldPointers;
    // before keeps the previous held mask, so onTouch sees the change from one event to the next.
    heldPointers = held;
    if (dropped) {
      return;
    }
    Screen state = stateStack;
    // Both masks leave out dropped pointers. Only pointer 0 falls back to the single-pointer
    // calls, and only when onTouch returns false.
    if (!state.onTouch(before & ~droppedPointers, held & ~droppedPointers, xs, ys) && index == 0) {
      // Screen pixels to virtual units: with scaleX 49152 (0.75), x 1000 becomes 750.
      int x = xs[0] * scaleX >> 16;
      int y = ys[0] * scaleY >> 16;
      if (action == 0) {
        state.onPointerDown(x, y);
      } else if (action == 1) {
        // A move reaches onPointerMove only while pointer 0 is held.
        if ((held & 1) != 0) {
          state.onPointerMove(x, y);
        }
      } else {
        // Any action other than 0 or 1 is handled as a release.
        state.onPointerUp(x, y);
      }
    }
  }
  
  // The state that took the last key press: a release goes to no other state
  private Screen keyState;
  
  /**
   * A key from the view (see GameView.toGameKey): handleKey may take it first, then the state maps
   * it; 0 is not delivered.
   */
  public final void dispatchKey(int key, boolean down)
  {
    // Only presses go to handleKey; a release is still checked below against keyState.
    if (down && handleKey(key)) {
      return;
    }
    Screen state = stateStack;
    if (down) {
      // A press in another state replaces this, so a release is delivered only if the running
      // state is still the one that took the last press of any key.
      keyState = state;
    } else if (state != keyState) {
      return;
    }
    // mapKey runs for both press and release, so both get the same translation.
    key = state.mapKey(key);
    if (key == 0) {
      return;
    }
    if (down) {
      state.onKeyDown(key);
    } else {
      state.onKeyUp(key);
    }
  }
}
