/*
 * Drives the Profile screen against the Host's server through system text prompts, filled in by
 * type(). It checks renaming, re-signing in after the clock moves on 169 hours, a refused empty
 * name, and redeeming codes that the test puts in host.codes. A listener on the platform's sound
 * system collects the purchase messages a code grants. Stopping the server makes the next sign-in
 * show Connection Failed.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The Profile screen (pause menu, OPTIONS, PROFILE) signs in, renames, redeems codes. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void signsInRenamesRedeemsAndShowsFailures() throws Exception {
        host.start();
        // A main-menu touch, then the top-left corner for the pause menu, then OPTIONS.
        host.play("wait 30", "touch 480 337", "wait 100", "touch 30 30", "wait 20", "press OPTIONS", "wait 20");
        // Widget 2 on the options screen leads to the ProfileScreen, as the assertion below
        // checks.
        host.play(OptionsTest.tap(2), "wait 60");
        assertTrue(Host.screen() instanceof ProfileScreen);
        assertTrue(Host.texts().containsAll(List.of("Player1", "Localhost")));

        // Pressing the shown name opens the rename prompt that type() fills in.
        host.play("press Player1", "wait 10");
        type("Neo");
        host.play("wait 60");
        assertTrue(Host.texts().contains("Neo"));
        // A week later the session has run out: opening the profile signs in again.
        host.play("press BACK", "wait 20");
        // 169 hours is one hour past a week, so the session has run out when the profile reopens.
        ShadowSystemClock.advanceBy(Duration.ofHours(169));
        host.play(OptionsTest.tap(2), "wait 60");
        assertTrue(Host.texts().contains("Neo"));
        assertFalse(Host.texts().contains("Player1"));
        // The server refuses an empty name: the old one stays; the refusal ends the session, so the
        // message closes the profile.
        host.play("press Neo", "wait 10");
        type("");
        host.play("wait 60");
        assertTrue(Host.texts().containsAll(List.of("This username is not available", "Neo")));
        host.play("press This username is not available", "wait 20");
        // The message closed the profile, so widget 2 is tapped again to reopen it.
        host.play(OptionsTest.tap(2), "wait 60");

        // The product goes out as a purchase message to the Notifier's listeners (the map among them).
        List<String> granted = new ArrayList<>();
        // The listener is added before redeeming, so it sees the grant.
        mojo.Platform.getSoundSystem().addListener(new mojo.ComparableBase() {
            @Override
            public void onEvent(int what, Object source, Object data) {
                // Only event 5 carries a Message[], and any other event adds nothing.
                for (Message m : what == 5 ? (Message[]) data : new Message[0]) {
                    granted.add(m.getText());
                }
            }
        });
        // Maps the code the test types to the product name the server grants for it.
        host.codes.put("WELCOME", "trial");
        host.play("press Enter the code", "wait 10");
        type("WELCOME");
        host.play("wait 60");
        assertTrue(Host.texts().contains("Promocode Accepted\ntrial"));
        assertEquals(List.of("trial"), granted);
        host.play("press Promocode Accepted\ntrial", "wait 10", "press Enter the code", "wait 10");
        type("NOPE");
        host.play("wait 60");
        assertTrue(Host.texts().contains("Cannot Redeem Promocode"));

        // Nulling the field as well keeps the Host from stopping the server again.
        host.server.stop();
        host.server = null;
        host.play("wait 10", "press BACK", "wait 20");
        ShadowSystemClock.advanceBy(Duration.ofHours(169));
        host.play(OptionsTest.tap(2), "wait 60");
        assertTrue(Host.texts().contains("Connection Failed"));
    }

    /** On a touch screen the game asks for text with the system's prompt: fill it in and press OK. */
    private void type(String text) {
        // The prompt is the most recent AlertDialog, and it must still be showing.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        ((EditText) Shadows.shadowOf(prompt).getView()).setText(text);
        // The positive button submits the text the same way a player's OK does.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
