/*
 * Starts REPLAY TUTORIAL from the main menu, wins it with BattleTest.fightUntilTheExitDrops and
 * checks the return to MainMenuScreen with two enemies defeated, then replays and quits through
 * the pause menu. Neither run may change the victory or loss count; the win may only add gold, and
 * the quit must add none.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** REPLAY TUTORIAL plays the tutorial battle; a win at the exit or a quit returns to the menu. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void winningTheTutorialReturnsToTheMainMenu() throws Exception {
        host.start();
        PlayerStats stats = GameScreen.current.getStats();
        // Baseline taken before the tutorial starts.
        int credit = stats.getCredit();
        host.play("wait 30", "press REPLAY TUTORIAL", "wait 60");
        assertTrue(Host.screen() instanceof GameScreen2);
        // the hero fights to and fro until both enemies are down and the exit drops under him
        BattleTest.fightUntilTheExitDrops(host, 80);
        host.play("wait 60");
        assertTrue(Host.screen() instanceof MainMenuScreen);
        // result is read from the class, so it still holds the finished battle after the menu is
        // shown.
        assertEquals(2, GameScreen2.result.enemiesDefeated);
        // a first-day win pays the coins picked up, and nothing else
        assertTrue(stats.getCredit() >= credit);
        assertEquals(0, stats.getLosses() + stats.getVictories());
        // quitting a replay loses it: back to the menu, and nothing is paid
        credit = stats.getCredit();
        // touch 40 40 opens the pause menu, as in SoundTest, and QUIT is pressed there.
        host.play("press REPLAY TUTORIAL", "wait 60", "touch 40 40", "wait 30", "press QUIT", "wait 60");
        assertTrue(Host.screen() instanceof MainMenuScreen);
        assertEquals(credit, stats.getCredit());
        assertEquals(0, stats.getLosses() + stats.getVictories());
    }
}
