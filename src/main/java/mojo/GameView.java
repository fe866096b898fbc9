/*
 * Bridges Android and the game across two threads. UI callbacks record surface changes and queue
 * input as int arrays under this object's lock. The render thread, run by a subclass through the
 * abstract rendering hooks, applies both at the start of each frame. initGraphics sets up an
 * OpenGL ES 2 context with a pbuffer, and takeSurface swaps the window surface in or out.
 * renderFrame runs tasks, one tick and the draw, then swaps buffers. The activity's lifecycle
 * calls also pause and resume the pooled sounds and the current music track.
 */
package mojo;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view the game draws into. The UI thread hands it lifecycle, size and input; the render
 * thread (a subclass) runs the game: initGraphics once, then a frame at a time. Input is queued
 * here and handed to the game at the start of the next frame, on the render thread.
 *
 * Until the window surface exists, EGL draws into a 1x1 pbuffer, so Platform.init and the game
 * can start without one.
 */
public abstract class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	// Surface size in pixels and the display density in dpi
	public static int screenWidth;
	public static int screenHeight;
	public static int screenScale;
	/**
	 * Passed to SDK.setImmersive each time immersive mode is applied again; init sets it to true.
	 */
	public static boolean immersiveFlag;
	
	protected boolean finishOnExit;
	protected EGLDisplay eglDisplay;
	protected EGLSurface eglSurface;
	
	private EGLConfig eglConfig;
	private EGLContext eglContext;
	private EGLSurface pbufferSurface;
	/**
	 * Pending surface state written on the UI thread and read once by takeSurface, always under
	 * this object's lock.
	 */
	private SurfaceHolder pendingHolder;
	/**
	 * Every UI surface or size callback sets this; takeSurface clears it and applies all the
	 * pending fields together.
	 */
	private boolean surfaceChanged;
	/**
	 * started selects starting versus resuming the rendering; created makes Platform.init and
	 * onCreate run once, even if initGraphics runs again.
	 */
	private boolean started;
	private boolean created;
	private int pendingWidth;
	private int pendingHeight;
	
	// Input records: kind (0 touch, 1 key down, 2 key up, 3 axes, 4 typed char); for a touch action,
	// index, held, pressed, 10 x and 10 y; else the key, the 6 axis values or the char
	private static final int MAX_POINTERS = 10;
	/**
	 * drawFrame swaps this for a fresh array each frame, so the UI thread never writes into the
	 * array being drained.
	 */
	private int[][] inputQueue = new int[32][];
	private int inputCount;
	/**
	 * Reused for every touch record, so what the game receives through them is overwritten by the
	 * next touch.
	 */
	private final int[] xs = new int[MAX_POINTERS];
	private final int[] ys = new int[MAX_POINTERS];
	
	public GameView(Context context)
	{
		super(context);
		// Registers itself globally before any surface exists; the size starts from the display
		// metrics and later comes from surface changes.
		Platform.view = this;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenScale = dm.densityDpi;
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	public void init()
	{
		PoolSound.initPool();
		immersiveFlag = true;
		SDK.instance.setImmersive(this, immersiveFlag);
		requestFocus();
	}
	
	/**
	 * The activity is visible again: sounds go on where they stopped.
	 */
	public static void start()
	{
		PoolSound.resumePool();
		if (MusicTrack.current != null) {
			MusicTrack.current.resume();
		}
	}
	
	public void resume()
	{
		// The first resume starts rendering; later ones only resume it.
		if (!started) {
			started = true;
			startRendering();
		} else {
			resumeRendering();
		}
		SDK.instance.setImmersive(this, immersiveFlag);
	}
	
	public void pause()
	{
		pauseRendering();
	}
	
	/**
	 * The render thread is paused here, so the game may save from this thread.
	 */
	public void stop()
	{
		PoolSound.pausePool();
		if (MusicTrack.current != null) {
			MusicTrack.current.pause();
		}
		// Before the game has been created there is nothing to stop.
		if (created) {
			Platform.renderer.onStop();
		}
	}
	
	public void destroy()
	{
		// Rendering stops before the music and sound pool are released.
		stopRendering();
		MusicTrack.stopCurrent();
		PoolSound.releasePool();
	}
	
	public void exit()
	{
		Platform.activity.finish();
	}
	
	public void flush()
	{
		RenderState.batch.flush();
	}
	
	protected abstract void startRendering();
	
	protected abstract void pauseRendering();
	
	protected abstract void resumeRendering();
	
	protected abstract void stopRendering();
	
	// Render thread
	
	/**
	 * EGL display, context and a pbuffer; then, the first time, Platform.init and the game.
	 */
	protected void initGraphics()
	{
		eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
		// Asks for 8-bit RGB, ES 2 rendering, and a config usable for both window and pbuffer
		// surfaces, so one config serves both.
		int[] attribs = {
			EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
			EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// Only one config is requested, and the first match serves the context and both surfaces.
		EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0);
		eglConfig = configs[0];
		eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
			new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		pbufferSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig,
			new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
		// The pbuffer is made current first, so GL calls work whether or not a window surface has
		// arrived.
		eglSurface = pbufferSurface;
		EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		// Takes up a window surface that arrived before the render thread started.
		takeSurface();
		// screenWidth and screenHeight are the display metrics until a surface change replaces
		// them.
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		
		// When initGraphics runs again, only EGL is rebuilt; Platform.init and onCreate are not
		// repeated.
		if (!created) {
			created = true;
			Platform.init();
			Platform.renderer.onCreate();
		}
	}
	
	public void renderFrame()
	{
		// Queued tasks run before this frame's input and tick.
		Platform.runTasks();
		drawFrame();
		RenderState.endFrame();
		RenderState.batch.flush();
		// With no window, the swap targets the pbuffer and shows nothing.
		EglHelper.eglSwapBuffers(eglDisplay, eglSurface);
		if (eglSurface == pbufferSurface) {
			// Nothing is shown, so the frames are paced here instead of by the display.
			try { Thread.sleep(16); }
			catch (InterruptedException e) {}
		}
	}
	
	/**
	 * Input, size changes, one game tick and the draw.
	 */
	protected void drawFrame()
	{
		// Surface changes apply before input, so a resize reaches the game before the frame's
		// events.
		takeSurface();
		GameScreen game = Platform.renderer;
		int[][] events;
		int n;
		// Swaps the queue out under the lock and processes it outside, so UI callbacks wait only
		// for the swap. The new array is at least as long as the count just taken.
		synchronized (this) {
			events = inputQueue;
			n = inputCount;
			inputQueue = new int[Math.max(32, n)][];
			inputCount = 0;
		}
		for (int i = 0; i < n; i++) {
			int[] e = events[i];
			switch (e[0]) {
			case 0:
				// A touch record holds kind, action, index, held and pressed, then 10 x values
				// from offset 5 and 10 y values from offset 15.
				System.arraycopy(e, 5, xs, 0, MAX_POINTERS);
				System.arraycopy(e, 5 + MAX_POINTERS, ys, 0, MAX_POINTERS);
				game.dispatchTouch(e[1], e[2], e[3], e[4], xs, ys);
				break;
			case 1:
				game.dispatchKey(e[1], true);
				break;
			case 2:
				game.dispatchKey(e[1], false);
				break;
			case 3:
				// Each axis record gets a fresh array that is handed to onKeyStates.
				int[] states = new int[6];
				System.arraycopy(e, 1, states, 0, 6);
				game.onKeyStates(states);
				break;
			case 4:
				game.keyTyped((char) e[1]);
				break;
			}
		}
		// exit only asks the activity to finish, so this frame still ticks and draws.
		if (!game.shouldContinue()) {
			exit();
		}
		game.tick();
		// Clears to opaque black before the game draws.
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		game.draw();
	}
	
	protected void onRenderPause()
	{
		Platform.renderer.onPause();
	}
	
	protected void onRenderResume()
	{
		Platform.renderer.onResume();
	}
	
	protected void onRenderStop()
	{
		Platform.renderer.onDestroy();
		// Unbinds everything first, so the surfaces and context can be destroyed.
		EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		// The window surface is destroyed only when one is in use; the pbuffer always is.
		if (eglSurface != pbufferSurface) {
			EGL14.eglDestroySurface(eglDisplay, eglSurface);
		}
		EGL14.eglDestroySurface(eglDisplay, pbufferSurface);
		EGL14.eglDestroyContext(eglDisplay, eglContext);
		EGL14.eglTerminate(eglDisplay);
	}
	
	// Takes over a new or lost window surface, and a new size, on the render thread.
	private void takeSurface()
	{
		SurfaceHolder holder;
		int w, h;
		synchronized (this) {
			// Nothing changed since the last frame, so the surface and viewport stay as they are.
			if (!surfaceChanged) return;
			surfaceChanged = false;
			holder = pendingHolder;
			w = pendingWidth;
			h = pendingHeight;
		}
		// Any window surface is dropped first and the pbuffer made current, so a null holder from
		// surfaceDestroyed leaves the frames drawing off-screen.
		if (eglSurface != pbufferSurface) {
			EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);
			EGL14.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = pbufferSurface;
		}
		if (holder != null) {
			EGLSurface surface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, holder,
				new int[] { EGL14.EGL_NONE }, 0);
			// If the window surface cannot be created, rendering stays on the pbuffer.
			if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
				eglSurface = surface;
				EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
			}
		}
		// A zero or unchanged size sends no onResize. surfaceDestroyed keeps the previous pending
		// size, which matches the current one and so sends none.
		if (w > 0 && h > 0 && (w != screenWidth || h != screenHeight)) {
			screenWidth = w;
			screenHeight = h;
			// Before the game is created, only the static size changes.
			if (created) {
				Platform.renderer.onResize(w, h);
			}
		}
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
	}
	
	// UI thread
	
	public void surfaceCreated(SurfaceHolder holder) {}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		synchronized (this) {
			// Runs on the UI thread; the render thread applies these values in takeSurface on its
			// next frame.
			pendingHolder = holder;
			pendingWidth = width;
			pendingHeight = height;
			surfaceChanged = true;
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		synchronized (this) {
			// Only the holder is cleared; the pending size stays as it was.
			pendingHolder = null;
			surfaceChanged = true;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		synchronized (this) {
			// A layout size change also sets surfaceChanged, so the next frame rebuilds the window
			// surface from the pending holder as well as resizing.
			pendingWidth = w;
			pendingHeight = h;
			surfaceChanged = true;
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Platform.onConfigChanged(newConfig);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			SDK.instance.setImmersive(this, immersiveFlag);
		}
	}
	
	private synchronized void queue(int[] e)
	{
		// Doubles when full, starting from at least 32 slots each frame.
		if (inputCount == inputQueue.length) {
			int[][] tmp = new int[inputCount * 2][];
			System.arraycopy(inputQueue, 0, tmp, 0, inputCount);
			inputQueue = tmp;
		}
		inputQueue[inputCount++] = e;
	}
	
	/**
	 * Pointer ids are the indices (ids of 10 and above are ignored). Action 0 down, 1 move, 2 up.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int masked = event.getActionMasked();
		int actionIndex = event.getActionIndex();
		int index = event.getPointerId(actionIndex);
		int action;
		switch (masked) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			action = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			action = 1;
			// A move carries every pointer, so it is reported as pointer 0, with the positions in
			// the arrays and mask.
			index = 0;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			action = 2;
			break;
		default:
			return true;
		}
		// A press or release of pointer id 10 or higher is dropped entirely.
		if (index >= MAX_POINTERS) return true;
		int[] e = new int[5 + 2 * MAX_POINTERS];
		int held = 0;
		// Slots for ids absent from the event stay 0.
		for (int i = 0, n = event.getPointerCount(); i < n; i++) {
			int id = event.getPointerId(i);
			if (id >= MAX_POINTERS) continue;
			e[5 + id] = (int) event.getX(i);
			e[5 + MAX_POINTERS + id] = (int) event.getY(i);
			held |= 1 << id;
		}
		int pressed = 0;
		if (action == 0) {
			// pressed holds only the new pointer; for example, pointer 2 going down gives 4.
			pressed = 1 << index;
		} else if (action == 2) {
			held &= ~(1 << index);
			// The last release or a cancel clears every held bit. Pointer 1 lifting while 0 and 1
			// are held gives held 1.
			if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) held = 0;
		}
		e[0] = 0;
		e[1] = action;
		e[2] = index;
		e[3] = held;
		e[4] = pressed;
		queue(e);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int key = toGameKey(keyCode, event);
		// Unmapped keys go on to the view's default handling.
		if (key == 0) return super.onKeyDown(keyCode, event);
		// Auto-repeats queue no further presses, but still queue typed characters below.
		if (event.getRepeatCount() == 0) {
			queue(new int[] { 1, key });
		}
		int c = event.getUnicodeChar();
		// Dead-key accents are skipped, so only complete characters are typed.
		if (c > 0 && (c & KeyCharacterMap.COMBINING_ACCENT) == 0) {
			queue(new int[] { 4, c });
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		int key = toGameKey(keyCode, event);
		if (key == 0) return super.onKeyUp(keyCode, event);
		queue(new int[] { 2, key });
		return true;
	}
	
	/**
	 * Game codes: 1 menu, 2 back, 3 up, 4 down, 5 left, 6 right, 7 select, 14 and 15 the shoulder
	 * buttons; other keys with a label give 0x10000 | label; 0 means not for the game (volume keys).
	 */
	static int toGameKey(int keyCode, KeyEvent event)
	{
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BUTTON_START:
			return 1;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
		case KeyEvent.KEYCODE_BUTTON_B:
			return 2;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 3;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 4;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 5;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 6;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
			return 7;
		case KeyEvent.KEYCODE_BUTTON_L1:
			return 14;
		case KeyEvent.KEYCODE_BUTTON_R1:
			return 15;
		}
		char label = event.getDisplayLabel();
		// For example, a key labelled A gives 0x10041.
		return label != 0 ? 0x10000 | label : 0;
	}
	
	/**
	 * Sticks and triggers, each -65536..65536, in the order left x, left y, right x, right y, left
	 * trigger, right trigger.
	 */
	public boolean onGenericMotion(MotionEvent event)
	{
		SDK sdk = SDK.instance;
		// Each axis value is scaled to 16.16, so a full deflection of 1.0 gives 65536.
		queue(new int[] { 3,
			(int) (sdk.getAxis(event, MotionEvent.AXIS_X) * 65536),
			(int) (sdk.getAxis(event, MotionEvent.AXIS_Y) * 65536),
			(int) (sdk.getAxis(event, MotionEvent.AXIS_Z) * 65536),
			(int) (sdk.getAxis(event, MotionEvent.AXIS_RZ) * 65536),
			(int) (sdk.getAxis(event, MotionEvent.AXIS_LTRIGGER) * 65536),
			(int) (sdk.getAxis(event, MotionEvent.AXIS_RTRIGGER) * 65536) });
		return true;
	}
}
