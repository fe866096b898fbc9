/*
 * Starts the game, enters WILDERNESS and idles 9000 frames, then checks that save slot 0 is still
 * empty. It then walks past the fortune teller with the save test's helper and expects slot 0 to
 * hold data.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mojo.Platform;

/** Once 9000 frames have passed, a change on the idle map is saved while the game runs. */
@RunWith(RobolectricTestRunner.class)
public class AutosaveTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theIdleMapSavesAChangeAfter9000Frames() throws Exception {
        host.start();
        host.play("wait 30", "press WILDERNESS", "wait 9000");
        // nothing has changed since the start: nothing is saved
        assertNull(Platform.loadFile(0));
        // a trip to the crossroads, past the fortune teller: the idle map saves
        SaveTest.walkPastTheFortuneTeller(host);
        // The walk is the only change made, so data in slot 0 shows that the idle map saved on its
        // own.
        assertNotNull(Platform.loadFile(0));
    }
}
