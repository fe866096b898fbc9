/*
 * Opens the options screen from the tutorial battle's pause menu and works its widgets by id.
 * tap() finds a visible widget in the MenuScreen2 scene tree and turns its centre into a touch
 * line. Credit added beforehand shows whether a reset ran: NO keeps it, and YES after a second
 * OPTIONS visit restores the starting value. openOptions and tap are static so that other tests
 * (ProfileTest) reuse them.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mojo.Platform;

/** The options screen from the battle's pause menu sets the volumes, restores purchases and asks before a reset. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void optionsSetVolumesRestorePurchasesAndResetOnlyAfterYes() throws Exception {
        host.start();
        openOptions(host);
        // Widget 6 leaves volume channel 1 at 0 and channel 0 at 100.
        host.play(tap(6));
        assertEquals(0, Platform.getVolume(1));
        assertEquals(100, Platform.getVolume(0));

        PlayerStats stats = GameScreen.current.getStats();
        int credit = stats.getCredit();
        // The 100 extra credit marks the reset: after NO the credit must still be credit + 100,
        // and after YES it must be back to credit.
        stats.addCredit(100);
        host.play(tap(12), "wait 30");
        assertTrue(Host.texts().contains("Reset Wilderness"));
        host.play("press NO", "wait 30");
        assertTrue(Host.screen() instanceof OptionsScreen);
        assertEquals(credit + 100, stats.getCredit());

        // the billing service answers the restore, and the screen closes to the pause menu
        host.play(tap(11), "wait 30");
        assertTrue(Host.screen() instanceof MenuScreen);

        // The restore closed the options screen, so OPTIONS is pressed again on the pause menu
        // before the confirmed reset.
        host.play("press OPTIONS", "wait 30");
        host.play(tap(12), "wait 30", "press YES", "wait 30");
        assertTrue(Host.screen() instanceof MainMenuScreen);
        assertEquals(credit, stats.getCredit());
    }

    /** Main menu -> tutorial battle -> pause menu (top-left corner) -> OPTIONS. */
    static void openOptions(Host host) {
        host.play("wait 30", "press REPLAY TUTORIAL", "wait 60", "touch 40 40", "wait 30", "press OPTIONS", "wait 20");
        assertTrue(Host.screen() instanceof OptionsScreen);
    }

    /** A script line touching the centre of the current screen's widget with this id. */
    static String tap(int id) {
        // The screen is cast to MenuScreen2, so tap works only while such a screen is shown.
        Widget w = find(((MenuScreen2) Host.screen()).scene, id);
        // A missing or hidden widget fails with the id and the screen in the message.
        if (w == null) {
            throw new AssertionError("no widget " + id + " on " + Host.screen());
        }
        return Host.touchAt(w);
    }

    /**
     * Searches depth-first with children in index order, and the first visible match wins. A
     * hidden widget with the id is passed over, but its children are still searched.
     */
    private static Widget find(Widget w, int id) {
        if (w.getId() == id && w.isVisible()) {
            return w;
        }
        if (w instanceof Container) {
            Container c = (Container) w;
            for (int i = 0; i < c.getChildCount(); i++) {
                Widget found = find(c.getChild(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
