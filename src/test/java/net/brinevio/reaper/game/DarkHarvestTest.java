/*
 * Sets up a completed premium purchase, then follows Dark Harvest from the menu into a round,
 * fights and quits. It checks that the BattleScreen's own PlayerStats count one loss and no
 * victory before the shop opens between rounds. Each step depends on the screen the previous step
 * left.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After the premium purchase, Dark Harvest plays its rounds in the battle screen, with the shop between them. */
@RunWith(RobolectricTestRunner.class)
public class DarkHarvestTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void boughtPremiumOpensTheLadderOfRounds() throws Exception {
        host.start();
        // a paid purchase of the full edition, through the game's own billing path (as StoreScreen.run)
        MiCommplatform.setPayResult(0);
        // The message goes through the sound system's onMessage; after 60 frames the game reports
        // tier 3.
        mojo.Platform.getSoundSystem().onMessage("tier3");
        host.play("wait 60");
        assertEquals(3, GameScreen.current.getTier());
        // the edition's notice on the news screen, closed by BACK; then DARK HARVEST
        host.play("key BACK", "wait 40", "touch 480 202", "wait 40");
        assertTrue(Host.screen() instanceof BattleScreen);
        // These stats belong to BattleScreen.instance, not to the map's GameScreen. The exact
        // counts of 1 and 0 asserted below require this record to start empty.
        PlayerStats stats = BattleScreen.instance.getStats();
        // the score board starts the level's next round in the battle screen; the hero fights
        host.play("key DPAD_CENTER", "wait 60");
        assertTrue(Host.screen() instanceof GameScreen2);
        host.play("down 300 400", "wait 40", "up 300 400", "wait 20");
        // A killCount above 0 shows that the single press at (300, 400) struck an enemy within 60
        // frames.
        assertTrue(GameScreen2.player.killCount > 0);
        // quitting from the pause menu loses the round: the results, then the board counts a defeat
        host.play("touch 40 40", "wait 30", "press QUIT", "wait 60");
        assertTrue(Host.screen() instanceof BattleScreen);
        host.play("key DPAD_CENTER", "wait 30");
        assertEquals(1, stats.getLosses());
        assertEquals(0, stats.getVictories());
        // between rounds a tap on the left half opens the shop
        host.play("touch 200 300", "wait 30");
        assertTrue(Host.screen() instanceof ShopScreen);
    }
}
