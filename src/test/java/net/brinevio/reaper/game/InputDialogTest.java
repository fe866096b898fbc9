/*
 * Starts the game as a keyboard device without a touch screen. It reaches the profile screen
 * through the options, opens the input dialog on the player name, types three letters and presses
 * OK. It then checks the renamed profile's text.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** On a device with a keyboard and no touch screen, the profile asks for text with its own input dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+qwerty")
public class InputDialogTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theInputDialogTakesTypedKeysAndRenames() throws Exception {
        // The feature is switched off before start, so the game sees no touch screen from its
        // first launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        host.start();
        host.play("wait 30", "press REPLAY TUTORIAL", "wait 100", "touch 30 30", "wait 20", "press OPTIONS", "wait 20");
        host.play(OptionsTest.tap(2), "wait 60");
        assertTrue(Host.screen() instanceof ProfileScreen);
        host.play("press Player1", "wait 30");
        assertTrue(Host.screen() instanceof InputDialog);
        // the keys' characters go after the current name; OK sends it to the account server
        host.play("key N", "key E", "key O", "press OK", "wait 60");
        assertTrue(Host.screen() instanceof ProfileScreen);
        assertTrue(Host.texts().contains("Player1neo"));
    }
}
