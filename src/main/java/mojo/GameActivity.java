/*
 * Hosts the game on Android. onCreate decides whether the device is a TV, sets up the SDK wrapper,
 * restores saved files, makes the window fullscreen and landscape, and installs the game view. The
 * lifecycle callbacks forward to the SDK and the view, and they keep static resumed and started
 * flags that other code reads. Key, touch and trackball input goes straight to the view; generic
 * motion is forwarded only for joystick sources.
 */
package mojo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import net.brinevio.reaper.game.XiaomiPaymentManager;

public class GameActivity extends Activity {

    /**
     * These flags are static so other classes can check the lifecycle without a reference to the
     * activity; onStart sets resumed as well as started.
     */
    public static boolean resumed;
    public static boolean started;
    public static boolean isTv;

    private GameView gameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Platform.activity = this;

        // Detect TV: check intent category and absence of touchscreen
        boolean flags = this.getIntent().hasCategory("android.intent.category.LEANBACK_LAUNCHER");
        if (flags) {
            isTv = flags;
        } else {
            flags = this.getPackageManager().hasSystemFeature("android.hardware.touchscreen");
            isTv = !flags;
        }
        // The SDK wrapper is set up before any of the code below that uses SDK.instance or
        // SDK.sdkInt.
        SDK.init();
        SDK.instance.setup(this);

        // Restore or cleanup failures are printed and ignored, so startup continues.
        try {
            ByteUtils.restoreAppFiles(this);
            ByteUtils.scheduleCleanup(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Window window = this.getWindow();
        window.setBackgroundDrawable(null);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before setContentView, which is called
        // further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sensor-driven landscape is requested only on SDK level 9 and above.
        if (SDK.sdkInt >= 9) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        gameView = SDK.instance.createHelper(this);
        gameView.init();
        setContentView(gameView);
        XiaomiPaymentManager.initSdk();
    }

    @Override
    protected void onResume() {
        // Resume goes SDK first, then the view; onPause undoes these in reverse order.
        SDK.instance.resume();
        resumed = true;
        GameView view = gameView;
        view.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        GameView view = gameView;
        view.pause();
        SDK.instance.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        GameView view = gameView;
        view.destroy();
        super.onDestroy();
        // Ends the process after teardown, so no static state carries over into a later activity.
        System.exit(0);
    }

    @Override
    protected void onStart() {
        resumed = true;
        started = true;
        GameView.start();
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            // Saved files are backed up before the view stops; a failure is printed and does not
            // block stopping.
            ByteUtils.backupAppFiles(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameView view = gameView;
        view.stop();
        started = false;
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Input skips the activity's default dispatch and goes straight to the game view.
        return gameView.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return gameView.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return gameView.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Source bits come from the SDK wrapper; events from non-joystick sources return false so
        // they count as unhandled.
        int source = SDK.instance.getPointerFlags(event);
        if ((source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            return Platform.view.onGenericMotion(event);
        }
        return false;
    }
}
