/*
 * Starts the game and walks from the main menu through the GAMEPAD CONTROLS notices back to the
 * menu. Each step is checked by identity (assertSame) against a registered BaseEntry or the
 * MainMenuScreen singleton.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the main menu reaches besides the campaigns: the GAMEPAD CONTROLS notices. */
@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void gamepadControlsShowsTwoNoticesThenTheMenu() throws Exception {
        host.start();
        // The touch at (480, 472) selects the menu item, and the waits let the next screen come up
        // before it is compared.
        host.play("wait 30", "touch 480 472", "wait 20");
        assertSame(mojo.BaseEntry.get(592), Host.screen());
        host.play("touch 480 270", "wait 20");
        assertSame(mojo.BaseEntry.get(590), Host.screen());
        // A gamepad key, not a touch, closes the second notice.
        host.play("key DPAD_CENTER", "wait 20");
        assertSame(MainMenuScreen.instance, Host.screen());
    }
}
