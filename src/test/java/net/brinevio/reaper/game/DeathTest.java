/*
 * Enters the forest battle and sends no input, waiting for the enemies to end it. It then checks
 * that closing the results board adds one loss while credit and victories stay the same.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A hero who does not fight back dies in the forest encounter: a loss, its results, no gold. */
@RunWith(RobolectricTestRunner.class)
public class DeathTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theEnemiesKillAStandingHeroAndTheLossIsCounted() throws Exception {
        host.start();
        BattleTest.enterForestBattle(host);
        assertTrue(Host.screen() instanceof GameScreen2);
        PlayerStats stats = GameScreen.current.getStats();
        int credit = stats.getCredit(), losses = stats.getLosses(), wins = stats.getVictories();
        // Waits at most 30 times 100 frames, stopping as soon as the battle screen is gone; the
        // assertion below fails if it never leaves.
        for (int i = 0; i < 30 && Host.screen() instanceof GameScreen2; i++) {
            host.play("wait 100");
        }
        host.play("wait 60");
        assertTrue(Host.screen() instanceof GameScreen);
        host.play("touch 480 300", "wait 120");
        assertEquals(credit, stats.getCredit());
        assertEquals(losses + 1, stats.getLosses());
        assertEquals(wins, stats.getVictories());
    }
}
