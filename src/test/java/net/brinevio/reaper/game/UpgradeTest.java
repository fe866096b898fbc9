/*
 * Sets MiCommplatform's answer to paid and sends tier3 through the sound system's onMessage. It
 * then enters a Dark Harvest level, wins it with BattleTest.fightUntilTheExitDrops and reaches the
 * upgrade pick. The sum of getUnit over units 0 to 29 must rise by exactly one after a single
 * pick, and the shop must follow.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A won Dark Harvest level offers the upgrade pick, which raises the chosen skill, then the shop. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aWonLevelRaisesThePickedSkillAndOpensTheShop() throws Exception {
        host.start();
        MiCommplatform.setPayResult(0);
        // Sent after setPayResult(0), so any payment it starts is answered as paid.
        mojo.Platform.getSoundSystem().onMessage("tier3");
        host.play("wait 60", "key BACK", "wait 40", "touch 480 202", "wait 40", "key DPAD_CENTER", "wait 60");
        assertTrue(Host.screen() instanceof GameScreen2);
        // Read from BattleScreen.instance, unlike the other tests, which read GameScreen.current.
        PlayerStats stats = BattleScreen.instance.getStats();
        // the hero fights to and fro until every enemy is down and the exit drops under him
        BattleTest.fightUntilTheExitDrops(host, 240);
        host.play("wait 60", "key DPAD_CENTER", "wait 30");
        assertTrue(Host.screen() instanceof SelectScreen);
        // Gets the net change by subtracting the total before the pick and adding it after: a
        // total of 12 before and 13 after leaves skills at 1.
        int skills = 0;
        for (int k = 0; k < 30; k++) {
            skills -= stats.getUnit(k);
        }
        host.play("key DPAD_RIGHT", "key DPAD_CENTER", "wait 30");
        // Same 30 units as the first loop, so units outside 0 to 29 do not count.
        for (int k = 0; k < 30; k++) {
            skills += stats.getUnit(k);
        }
        assertEquals(1, skills);
        assertTrue(Host.screen() instanceof ShopScreen);
    }
}
