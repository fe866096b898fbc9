package mojo;

import net.brinevio.reaper.game.MathUtil;

public abstract class GameScreen
  extends Screen
{
  public static GameScreen instance;
  public static boolean active;
  public static int frameCount;
  private FadeTransition transition;
  Screen stateStack;
  public static int screenWidth;
  public static int screenHeight;
  public static int viewportScale;
  public static int scaleX;
  public static int scaleY;
  public static int invScaleX;
  public static int invScaleY;
  
  public static String getLanguage()
  {
    return Loader.language;
  }
  
  public static String getStringA()
  {
    return Loader.stringA;
  }
  
  public static String getStringB()
  {
    return Loader.stringB;
  }
  
  public static String getStringC()
  {
    return Loader.stringC;
  }
  
  public static String getStringAt(int i)
  {
    return Loader.strings[i];
  }
  
  // The width range is fixed at 960..1440; only the minimum height is taken from the arguments.
  public static void applyViewport(int minWidth, int maxWidth, int minHeight)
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
    stateStack.update();
    frameCount += 1;
  }
  
  public void configureViewport()
  {
    applyViewport(0x3c0, 0x5a0, 0x21c);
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
      return;
    }
    if (stateStack == transition)
    {
      transition.queueNext(paramGameState);
    }
    else
    {
      transition.start(stateStack, paramGameState);
      stateStack = transition;
    }
  }
  
  public final void pushState(Screen paramGameState)
  {
    // The link is set before switching, so previous is the state current at the call.
    paramGameState.previous = stateStack;
    setState(paramGameState);
  }
  
  public final void assignState(Screen paramGameState)
  {
    // Replaces the current state directly, with no transition.
    stateStack = paramGameState;
  }
  
  public void init()
  {
    Platform.getScreenWidth();
    Platform.getScreenHeight();
    // init must run before setState, since the transition object is created here.
    transition = new FadeTransition();
    stateStack = new Screen();
  }
  
  public void onResume()
  {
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
}
