/*
 * Drives the forest encounter through Host: it takes the pause menu in and out of the battle,
 * shows that a confirm dialog's NO returns to the menu, and finally quits. It then checks that the
 * shared PlayerStats gained one loss while credit and victories stayed the same. Host must be
 * started before any script line runs.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pause menu continues the forest encounter's battle; quitting it is a loss: results, no gold. */
@RunWith(RobolectricTestRunner.class)
public class BattleLossTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void quittingLosesTheBattleAndPaysNoGold() throws Exception {
        host.start();
        BattleTest.enterForestBattle(host);
        // stats is the live record the game updates, so the counts taken here are compared with it
        // again after the results board closes.
        PlayerStats stats = GameScreen.current.getStats();
        int credit = stats.getCredit(), losses = stats.getLosses(), wins = stats.getVictories();
        // One press at (300, 400) in the battle; the tap at (40, 40) then opens the pause menu,
        // and CONTINUE returns to the battle screen.
        host.play("down 300 400", "wait 40", "up 300 400", "wait 20", "touch 40 40", "wait 30", "press CONTINUE", "wait 30");
        assertTrue(Host.screen() instanceof GameScreen2);
        // a dialog handed over with the QUIT label asks first; NO goes back to the pause menu
        host.play("touch 40 40", "wait 30");
        ConfirmDialog ask = new ConfirmDialog(2, StringArrayHolder.getValues(1254));
        ((MenuScreen) Host.screen()).setTitle("QUIT", ask);
        host.play("press QUIT", "wait 30");
        assertSame(ask, Host.screen());
        host.play("press NO", "wait 30");
        assertTrue(Host.screen() instanceof MenuScreen);
        host.play("press CONTINUE", "wait 30");
        assertTrue(Host.screen() instanceof GameScreen2);
        // The assertion after this QUIT shows that the newly opened pause menu has no dialog in
        // front of QUIT, so the game leaves straight to the map.
        host.play("touch 40 40", "wait 30", "press QUIT", "wait 30");
        assertTrue(Host.screen() instanceof GameScreen);
        // The tap dismisses the results board, and the stats are compared only after the next 120
        // frames.
        host.play("touch 480 300", "wait 120");
        assertEquals(credit, stats.getCredit());
        assertEquals(losses + 1, stats.getLosses());
        assertEquals(wins, stats.getVictories());
    }
}
