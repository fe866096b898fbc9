/*
 * Reaches the Old Ruins through QuestTest.travelToTheRuins and passes the screens before the
 * ruins' offer. It presses YEP! first with MiCommplatform answering UNPAID, then again after the
 * answer is set to 0. The unpaid attempt must still send product code trial and show Purchase
 * Failed; the paid one must return to the map by itself. stop() resets the static pay result so
 * later tests start unpaid.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trial's purchase screen at the Old Ruins (trigger 87) buys "trial" only when paid. */
@RunWith(RobolectricTestRunner.class)
public class TrialPurchaseTest {
    private final Host host = new Host();

    @After
    public void stop() {
        MiCommplatform.setPayResult(MiCommplatform.UNPAID);
        host.stop();
    }

    @Test
    public void yepFailsUnpaidAndSucceedsWhenPaid() throws Exception {
        host.start();
        host.play("wait 30", "press WILDERNESS", "wait 60");
        // The route is shared with QuestTest, so a change there changes where this test starts.
        QuestTest.travelToTheRuins(host);
        // past the news and the pass quest's offer (refused), the ruins' own script offers the full game
        host.play("key BACK", "wait 60", "key DPAD_DOWN", "key ENTER", "wait 60");
        assertTrue(Host.screen() instanceof PurchaseScreen);
        host.play("press YEP!", "wait 60");
        // The order reaches MiCommplatform even though its answer is UNPAID.
        assertEquals("trial", MiCommplatform.getInstance().lastOrder.productCode);
        assertTrue(Host.texts().contains("Purchase Failed"));
        // a tap closes it; the Fortune button at the ruins offers it again
        host.play("touch 480 270", "wait 60");
        // Back on the map after the failure, so Fortune can be pressed.
        assertTrue(Host.screen() instanceof GameScreen);
        // Set only now, so only the second attempt is answered as paid.
        MiCommplatform.setPayResult(0);
        host.play("press Fortune", "wait 60", "press YEP!", "wait 60");
        // bought: the screen shows the map again by itself
        assertTrue(Host.screen() instanceof GameScreen);
    }
}
