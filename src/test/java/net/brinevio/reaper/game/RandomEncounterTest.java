/*
 * Plays through the fortune teller at the crossroads and then travels toward the forest. It checks
 * that the map's current node is a Link flagged random, meaning the trip stopped at an encounter
 * on the way.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After the fortune teller's tale of dark roads, the trip to the forest meets a random encounter on the way. */
@RunWith(RobolectricTestRunner.class)
public class RandomEncounterTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theTripToTheForestMeetsARandomEncounter() throws Exception {
        host.start();
        // the crossroads; "Listen", then the tale's two lines
        host.play("wait 30", "press WILDERNESS", "wait 60", "touch 378 324", "wait 5", "key ENTER", "wait 120",
                "touch 480 450", "wait 60", "key ENTER", "wait 40", "key ENTER", "wait 40");
        // the forest at virtual (760, 420), camera at (0, 320): pixels (684, 90); ENTER travels
        host.play("touch 684 90", "wait 5", "key ENTER", "wait 100");
        // Pixels are (virtual − camera) × 0.9: (760 − 0) × 0.9 = 684 and (420 − 320) × 0.9 = 90.
        EntityDef node = GameScreen.current.currentNode;
        assertTrue(node instanceof Link && ((Link) node).isRandom());
    }
}
