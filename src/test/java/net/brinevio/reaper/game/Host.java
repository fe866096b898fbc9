/*
 * Runs the whole game under Robolectric for the tests in this package. start builds MainActivity
 * and waits for the main menu. play feeds script lines to run, which turns each line into touch or
 * key events on the activity and then waits on the render thread's frame counter. stop pauses the
 * activity and destroys the view. Screens are read from mojo.GameScreen's static instance, and
 * widgets are found by walking the screen's fields with reflection, so a line can press a widget
 * by its text. Because the game's state is static, call start before play, and stop before another
 * Host starts.
 */
package net.brinevio.reaper.game;

import static org.robolectric.Shadows.shadowOf;

import accountserver.AccountServer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game as Android does, with Robolectric as the host, and plays a script of input:
 * "touch X Y" (screen pixels, down then up), "down X Y", "move X Y", "up X Y", "key NAME" (a
 * KeyEvent.KEYCODE_ name without the prefix, pressed and released), "press TEXT" (a touch at the
 * centre of the widget showing TEXT), "wait N" (frames) and "#"
 * comments. After each line it prints the current screen's class and the texts its widgets hold.
 * Run: mvn -q test -Dtest=Host -Dhost.script=FILE (default src/test/resources/scripts/start.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /** The promo codes that the account server stand-in redeems: none unless a test hands it one. */
    final Map<String, String> codes = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Set by start and cleared by stop. run dispatches every event through controller.get(), so
     * any line other than wait needs start first.
     */
    ActivityController<MainActivity> controller;
    AccountServer server;

    @Test
    public void play() throws Exception {
        // The script path comes from the host.script system property. Lines are read whole, so a
        // press text may contain spaces.
        start();
        play(Files.readAllLines(Paths.get(System.getProperty("host.script",
                "src/test/resources/scripts/start.txt"))).toArray(new String[0]));
    }

    /** Plays script lines, printing the screen after each. */
    void play(String... lines) {
        for (String line : lines) {
            // Blank lines and # lines run no frames; every other line is printed with the screen
            // it leaves behind.
            if (!line.isBlank() && !line.startsWith("#")) {
                run(line);
                System.out.println("> " + line + "\n  " + screen().getClass().getSimpleName() + " " + texts());
            }
        }
    }

    /** The host's part: media info, the account server, then MainActivity through create, start, resume. */
    void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));  // tracks an hour long
        server = new AccountServer("cloud.studio.example", 443, "Localhost", codes);
        // After this, start allows up to 60 s for the first MainMenuScreen, then 30 more frames
        // before any script runs.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        waitFor(() -> screen() instanceof MainMenuScreen, 60000);
        frames(30);
    }

    /**
     * The user leaves the game: the activity pauses and stops (the game saves), then the view is
     * torn down as on destroy (whose System.exit would end the test JVM), so that its render thread
     * ends before another game starts; the server ends.
     */
    @After
    public void stop() {
        // (a render thread that died on an error would never answer the pause)
        if (controller != null && Thread.getAllStackTraces().values().stream()
                .anyMatch(st -> java.util.Arrays.toString(st).contains("mojo.RenderThread.run"))) {
            controller.pause().stop();
            mojo.Platform.view.destroy();
        }
        // Both fields are cleared, so a second call to stop does nothing.
        controller = null;
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    void run(String line) {
        // w splits on runs of whitespace. The touch commands read w[1] and w[2] as pixel
        // coordinates, so a line missing them fails with an index exception.
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
        case "touch":
            touch(MotionEvent.ACTION_DOWN, w);
            touch(MotionEvent.ACTION_UP, w);
            break;
        case "down":
            touch(MotionEvent.ACTION_DOWN, w);
            break;
        case "move":
            touch(MotionEvent.ACTION_MOVE, w);
            break;
        case "up":
            touch(MotionEvent.ACTION_UP, w);
            break;
        case "press":
            // The text is everything after "press " (six characters) on the trimmed line, so texts
            // with spaces such as REPLAY TUTORIAL work. The widget must be visible and reachable
            // from the current screen.
            Widget widget = widgets().get(line.trim().substring(6));
            if (widget == null) {
                throw new AssertionError("no " + line + " on " + screen().getClass().getSimpleName() + " " + texts());
            }
            String[] at = touchAt(widget).split(" ");
            touch(MotionEvent.ACTION_DOWN, at);
            touch(MotionEvent.ACTION_UP, at);
            break;
        case "key":
            // The name gets the KEYCODE_ prefix, so "key ENTER" becomes KEYCODE_ENTER; down and up
            // are sent as one press.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
            controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            break;
        case "wait":
            frames(Integer.parseInt(w[1]));
            // wait returns before the shared two frames, so "wait N" runs exactly N frames. Every
            // other command is followed by two frames, so the game sees the input before the next
            // line.
            return;
        default:
            throw new IllegalArgumentException(line);
        }
        frames(2);
    }

    /** A script line touching the first pixel whose virtual position falls in the widget's middle unit. */
    static String touchAt(Widget widget) {
        // (width − 1) / 2 is integer division, so a widget at x 100 that is 40 wide targets
        // virtual 119. Dividing by the 16.16 scale turns that into pixels, and ceil picks the
        // first pixel at or past it. The double prints with a decimal point, which
        // Float.parseFloat accepts.
        return "touch " + Math.ceil((widget.x + (widget.width - 1) / 2) * 65536.0 / mojo.GameScreen.scaleX) + " "
                + Math.ceil((widget.y + (widget.height - 1) / 2) * 65536.0 / mojo.GameScreen.scaleY);
    }

    private void touch(int action, String[] w) {
        // Down time and event time are the same uptime, the final 0 is the meta state, and each
        // event carries one pointer.
        long now = SystemClock.uptimeMillis();
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0));
    }

    /** Lets the render thread run n frames, keeping the UI thread's queue moving meanwhile. */
    void frames(int n) {
        // The target is counted from the current frame: frames(100) waits for 100 more frames,
        // with a limit of 100 × 200 + 2000 = 22000 ms.
        int target = mojo.GameScreen.frameCount + n;
        waitFor(() -> mojo.GameScreen.frameCount >= target, n * 200 + 2000);
    }

    void waitFor(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each pass idles the main looper for 5 ms of its clock so posted UI work runs, then
        // sleeps 5 ms of real time while the render thread advances.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // On timeout, the stacks of threads running mojo code are printed before the
                // failure, which names the screen and its texts.
                Thread.getAllStackTraces().forEach((t, st) -> {
                    if (java.util.Arrays.toString(st).contains("mojo.")) {
                        System.out.println(t + " " + java.util.Arrays.toString(st).replace(", ", "\n  "));
                    }
                });
                throw new AssertionError("timed out on " + screen().getClass().getSimpleName() + " " + texts());
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static mojo.Screen screen() {
        return mojo.GameScreen.instance == null ? null : mojo.GameScreen.instance.currentState();
    }

    /** The texts held by the widgets reachable from the current screen, in field order. */
    static List<String> texts() {
        return new ArrayList<>(widgets().keySet());
    }

    /** The widgets reachable from the current screen, by the text each holds. */
    static Map<String, Widget> widgets() {
        Map<String, Widget> out = new LinkedHashMap<>();
        // The identity set stops cycles between widgets and keeps a shared widget from being
        // visited twice.
        collect(screen(), out, Collections.newSetFromMap(new IdentityHashMap<>()));
        return out;
    }

    private static void collect(Object o, Map<String, Widget> out, Set<Object> seen) {
        // An invisible widget is skipped together with every widget reached only through it.
        if (o == null || !seen.add(o) || o instanceof Widget && !((Widget) o).isVisible()) {
            return;
        }
        if (o instanceof Object[]) {
            for (Object e : (Object[]) o) {
                collect(e, out, seen);
            }
            return;
        }
        // Fields are read up the class hierarchy, subclass first, and that order sets the order
        // texts() reports.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    // A widget's non-empty String fields become keys. putIfAbsent keeps the first
                    // widget found for a text, so with duplicate texts press hits the earliest
                    // one. Only Widget and Widget[] fields are followed.
                    if (v instanceof String && o instanceof Widget && !((String) v).isEmpty()) {
                        out.putIfAbsent((String) v, (Widget) o);
                    } else if (v instanceof Widget || v instanceof Widget[]) {
                        collect(v, out, seen);
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a field that can't be read shows nothing
                }
            }
        }
    }
}
