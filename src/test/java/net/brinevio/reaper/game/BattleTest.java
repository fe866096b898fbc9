/*
 * Plays the forest encounter until its exit appears, then checks that closing the results board
 * raised both credit and experience. The two static helpers hold the script that reaches the
 * battle and the fighting loop; BattleLossTest and DeathTest also call them, and both need a
 * started Host.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The forest encounter's battle, fought and won at the exit, and its results paid into PlayerStats. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void winningAtTheExitPaysExperienceAndGold() throws Exception {
        host.start();
        enterForestBattle(host);
        assertTrue(Host.screen() instanceof GameScreen2);
        PlayerStats stats = GameScreen.current.getStats();
        int gold = stats.getCredit(), experience = stats.getExperience();
        // Runs up to 60 rounds of 20 frames each (2 + 4 + 2 + 12). The helper does not fail if the
        // exit never drops; the assertions below do.
        fightUntilTheExitDrops(host, 60);
        // standing on the exit ends the level; the results board shows on the map until a tap
        host.play("wait 60");
        assertTrue(Host.screen() instanceof GameScreen);
        host.play("touch 480 300", "wait 120");
        assertTrue(stats.getCredit() > gold);
        assertTrue(stats.getExperience() > experience);
    }

    /** Main menu, map, travel to the forest, its encounter panel: the battle. */
    static void enterForestBattle(Host host) {
        // Uses the same taps as CampaignTest. The helper checks nothing itself, so callers assert
        // the battle screen where they need it.
        host.play("wait 30", "touch 480 67", "wait 60", "touch 684 234", "wait 5", "key ENTER", "wait 100", "touch 480 450", "wait 25");
    }

    /** The hero runs to and fro near the start, his combo striking what comes in reach, until the exit drops (at most tries rounds). */
    static void fightUntilTheExitDrops(Host host, int tries) {
        // A nonzero spawnedCount ends the loop early. In rounds 0, 3, 6 and so on the press is at
        // (300, 400), and in the others at (50, 400), so the hero moves back and forth.
        for (int i = 0; i < tries && GameScreen2.levelDelegate.spawnedCount == 0; i++) {
            host.play(i % 3 == 0 ? "down 300 400" : "down 50 400", "wait 4", "up 50 400", "wait 12");
        }
    }
}
