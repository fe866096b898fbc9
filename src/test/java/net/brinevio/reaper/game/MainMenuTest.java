/*
 * Starts the game through a Host and checks that the main menu lists its five items in order and
 * that the platform reports the language "en". It then drives the menu with a play script of
 * presses and waits. DARK HARVEST opens a ConfirmDialog that shows PREMIUM ACCESS, NO closes it,
 * and WILDERNESS reaches the GameScreen.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity starts the game to the main menu, whose items lead on. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startShowsTheMainMenuWhoseItemsLeadToThePremiumPromptAndTheMap() throws Exception {
        host.start();
        // The list is compared with equals, so it must match both the order and the exact count of
        // texts on screen.
        assertEquals(List.of("WILDERNESS", "DARK HARVEST", "REPLAY TUTORIAL", "GAMEPAD CONTROLS", "BACK"), Host.texts());
        // the device's language (Robolectric's en-US), which picks the fonts and goes to the account server
        assertEquals("en", mojo.Platform.getLanguage());
        host.play("press DARK HARVEST", "wait 40");
        assertTrue(Host.screen() instanceof ConfirmDialog);
        assertTrue(Host.texts().contains("PREMIUM ACCESS"));
        host.play("press NO", "wait 40", "press WILDERNESS", "wait 60");
        assertTrue(Host.screen() instanceof GameScreen);
    }
}
