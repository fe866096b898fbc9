/*
 * Walks from the title through DARK HARVEST into the store and presses EDITION III twice, first
 * with MiCommplatform answering UNPAID and then with it answering 0. It checks the tier both in
 * GameScreen.current and in the save file. The pay result is static and shared by every test, so
 * stop() puts it back to UNPAID before the host stops. savedTier reads save slot 0 through
 * PacketCodec, skipping the fields in the order they come before the tier byte.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The store sells an edition through the payment SDK; unpaid changes nothing, paid unlocks and saves. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Host host = new Host();

    @After
    public void stop() {
        // Reset before stopping; without it a later test in the same run would start with payments
        // answered as paid.
        MiCommplatform.setPayResult(MiCommplatform.UNPAID);
        host.stop();
    }

    @Test
    public void buyingAnEditionUnlocksItsTierOnlyWhenPaid() throws Exception {
        host.start();
        host.play("wait 30", "press DARK HARVEST", "wait 40", "press YES", "wait 40");
        assertTrue(Host.screen() instanceof StoreScreen);
        // Tier 0 is the baseline that the unpaid attempt must leave untouched.
        assertEquals(0, GameScreen.current.getTier());

        host.play("press EDITION III", "wait 60");
        // The order still reaches MiCommplatform with product code tier3; only the answer is
        // UNPAID.
        assertEquals("tier3", MiCommplatform.getInstance().lastOrder.productCode);
        assertTrue(Host.screen() instanceof StoreScreen);
        // No message panel and no unlock text: an unpaid answer shows nothing and changes nothing.
        assertFalse(((StoreScreen) Host.screen()).scene instanceof MessagePanel);
        assertFalse(Host.texts().contains("Edition III unlocked"));
        assertEquals(0, GameScreen.current.getTier());

        // 0 is the paid answer.
        MiCommplatform.setPayResult(0);
        host.play("press EDITION III", "wait 60");
        // the edition's notice shows on the news screen over the store: a plain row, laid out
        assertTrue(Host.screen() instanceof SyncScreen);
        Widget text = Host.widgets().get("New lands are open on the map.");
        assertTrue(Host.texts().contains("NEW EDITION"));
        // Walks from the text's widget up through every parent; a zero width or height anywhere
        // means that row was never laid out.
        for (Widget w = text; w != null; w = w.getParent()) {
            assertTrue(w.width > 0 && w.height > 0);
        }
        host.play(Host.touchAt(text), "wait 10");
        // The tap must start no activity, and Robolectric's shadow returns null when nothing was
        // started.
        assertNull(Shadows.shadowOf(host.controller.get()).getNextStartedActivity());
        // isInWindow: startDay to endDay days after now; three days out is past a two-day window.
        long day = 86400000L;
        assertFalse(SyncScreen.isInWindow(3 * day, 0, 0, 2));
        // The second call is the inside case: six days falls between day 1 and day 7.
        assertTrue(SyncScreen.isInWindow(6 * day, 0, 1, 7));
        // BACK leaves the news screen, and the store is under it.
        host.play("key BACK", "wait 40");
        assertTrue(Host.screen() instanceof StoreScreen);
        assertEquals(3, GameScreen.current.getTier());
        // The same tier in the save shows the purchase was stored, not only applied in memory.
        assertEquals(3, savedTier());
    }

    /** The tier byte of the map's block in the save (version, volumes, flags, length, start time, tier). */
    static int savedTier() {
        // Opens save slot 0; each read below moves past one field, so the reads must match the
        // fields' order and sizes exactly to land on the tier.
        BitStream save = new PacketCodec("reaper", 4096).open(mojo.Platform.loadFile(0));
        // Four ints, then a short and a long, lie before the tier byte.
        for (int i = 0; i < 4; i++) {
            save.readInt();
        }
        save.readShort();
        save.readLong();
        return save.readByte();
    }
}
