package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 5 and 7: after the premium purchase, Dark Harvest plays its rounds in the battle screen,;
 * a won level offers the upgrade pick, then the reward shop before the next round.
 */
@RunWith(RobolectricTestRunner.class)
public class DarkHarvestTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void boughtPremiumPlaysARoundThenUpgradeAndShop() throws Exception {
        host.start();
        // a paid purchase of the full edition, through the game's own billing path (as StoreScreen.run)
        MiCommplatform.setPayResult(0);
        mojo.Platform.getSoundSystem().onMessage("tier3");
        host.play("wait 60");
        assertEquals(3, GameScreen.current.getTier());
        host.play("touch 480 202", "wait 40");
        assertTrue(Host.screen() instanceof BattleScreen);
        PlayerStats stats = BattleScreen.instance.getStats();
        // the score board starts the level's next round in the battle screen; the hero fights
        host.play("key DPAD_CENTER", "wait 60");
        assertTrue(Host.screen() instanceof GameScreen2);
        host.play("down 300 400", "wait 40", "up 300 400", "wait 20");
        assertTrue(GameScreen2.player.killCount > 0);
        // the hero runs to and fro, fighting, until every enemy is down and he stands at the exit
        for (int i = 0; i < 40 && Host.screen() instanceof GameScreen2; i++) {
            String side = i % 6 < 4 ? "300 400" : "50 400";
            host.play("down " + side, "wait 60", "up " + side, "touch 700 300", "wait 5");
        }
        host.play("wait 60", "key DPAD_CENTER", "wait 30");
        // the board counts the victory (this level has one round)
        assertEquals(1, stats.getDeaths());
        // the level is complete: the upgrade pick raises the chosen skill by one, then the reward shop opens
        assertTrue(Host.screen() instanceof SelectScreen);
        int skills = 0;
        for (int k = 0; k < 30; k++) {
            skills += stats.getUnit(k);
        }
        host.play("key DPAD_RIGHT", "key DPAD_CENTER", "wait 30");
        for (int k = 0; k < 30; k++) {
            skills -= stats.getUnit(k);
        }
        assertEquals(-1, skills);
        // the reward shop between rounds offers items to buy
        assertTrue(Host.screen() instanceof ShopScreen);
        java.lang.reflect.Field offers = ShopScreen.class.getDeclaredField("loadoutSlots");
        offers.setAccessible(true);
        assertTrue(((Selector[]) offers.get(ShopScreen.getInstance()))[0].getTarget() != null);
    }
}
