/*
 * Walks from the main menu to the map and checks the starting node. It travels to the forest node
 * by tapping it and pressing ENTER, then taps the encounter panel to reach the battle screen.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On the map the player picks a node, travels there and meets its encounter, which opens the battle. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void travelToTheForestLeadsToItsEncounterBattle() throws Exception {
        host.start();
        host.play("wait 30", "touch 480 67", "wait 60");
        // map is kept so that currentNode can be read on the same GameScreen after the travel.
        GameScreen map = GameScreen.current;
        assertEquals(mojo.BaseEntry.get(616), map.currentNode);
        // the forest node at virtual (760, 420), camera at (0, 160): pixels (684, 234); ENTER travels
        host.play("touch 684 234", "wait 5", "key ENTER", "wait 100");
        assertEquals(760, map.currentNode.x);
        assertEquals(420, map.currentNode.y);
        assertTrue(Host.screen() instanceof GameScreen);
        // the encounter's panel covers the map; a tap on it starts the battle
        host.play("touch 480 450", "wait 60");
        assertTrue(Host.screen() instanceof GameScreen2);
    }
}
