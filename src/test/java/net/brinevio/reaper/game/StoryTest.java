/*
 * Travels from the map to the crossroads, where arriving pays nothing, then picks the fortune
 * teller's first option. It checks a gift of exactly 25 and a TextPopup that stays open across one
 * ENTER. BACK must then close the popup to GameScreen without finishing the activity.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fortune teller at the crossroads offers a story choice; listening pays gold and tells a tale; BACK closes it. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void listeningToTheFortuneTellerPaysAndShowsTheTale() throws Exception {
        host.start();
        host.play("wait 30", "press WILDERNESS", "wait 60");
        PlayerStats stats = GameScreen.current.getStats();
        // Baseline read on the map, before travelling.
        int credit = stats.getCredit();
        // the crossroads at pixels (378, 324); on arrival the teller's two options cover the map
        host.play("touch 378 324", "wait 5", "key ENTER", "wait 120");
        // Arrival and the offer alone leave the gold unchanged; only the choice pays.
        assertEquals(credit, stats.getCredit());
        // a tap on the first option, "Listen": the gift, then the tale's pop-up, a line per key
        host.play("touch 480 450", "wait 60");
        assertEquals(credit + 25, stats.getCredit());
        assertTrue(Host.screen() instanceof TextPopup);
        host.play("key ENTER", "wait 40");
        // One ENTER moves the tale on without closing it.
        assertTrue(Host.screen() instanceof TextPopup);
        // BACK closes the pop-up; its release reaches no other screen, so the game stays on the map
        host.play("key BACK", "wait 40");
        assertTrue(Host.screen() instanceof GameScreen);
        // isFinishing false shows that the BACK release did not also close the activity.
        assertFalse(host.controller.get().isFinishing());
    }
}
