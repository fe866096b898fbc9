/*
 * Opens the shop and skills from the map's HUD, then buys at the village smith through
 * ShopScreen's private selector arrays. It checks credit, known items and the equipped slot after
 * BUY, re-equipping and L1's half-price sale. Finally it selects an empty equipment slot and
 * checks that no texts remain and that neither panel binds a texture. draws() pauses the activity
 * controller so that only the test touches the graphics state while it draws.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map's HUD opens the shop and its skills; the village smith's shop buys, equips and sells. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private final Host host = new Host();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * A linear search through the known list by index.
     */
    private static boolean knows(PlayerStats stats, int item) {
        for (int i = 0; i < stats.getKnownCount(); i++) {
            if (stats.getKnown(i) == item) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shopEquipsSellsBuysAndOpensSkills() throws Exception {
        host.start();
        // the XP bar top right opens the shop; its upper right panel opens the skills, back returns
        host.play("wait 30", "touch 480 67", "wait 60", "touch 920 45", "wait 30");
        assertTrue(Host.screen() instanceof ShopScreen);
        // The upper right panel leads to the SkillsScreen, and each BACK steps one screen up.
        host.play("touch 759 128", "wait 30");
        assertTrue(Host.screen() instanceof SkillsScreen);
        host.play("key BACK", "wait 30");
        assertTrue(Host.screen() instanceof ShopScreen);
        host.play("key BACK", "wait 30");
        assertTrue(Host.screen() instanceof GameScreen);
        // the smith in the village; BUY buys the selected (first) offer and equips it
        host.play("press Shop", "wait 30");
        assertTrue(Host.screen() instanceof ShopScreen);
        java.lang.reflect.Field offers = ShopScreen.class.getDeclaredField("loadoutSlots");
        offers.setAccessible(true);
        // The first loadout selector's target is the first offer, the one BUY takes.
        ActorDef item = ((Selector[]) offers.get(ShopScreen.getInstance()))[0].getTarget();
        PlayerStats stats = GameScreen.current.getStats();
        // The slot comes from the id's hundreds: id 305 gives 305 / 100 − 1 = 2.
        int gold = stats.getCredit(), slot = item.id / 100 - 1, old = stats.getLevelSlot(slot);
        host.play("press BUY", "wait 10");
        // groupId serves as the price here, taken off the credit on BUY.
        assertEquals(gold - item.groupId, stats.getCredit());
        assertTrue(knows(stats, item.id));
        assertEquals(item.id, stats.getLevelSlot(slot));
        // The re-equip taps apply only when the slot held an item before.
        if (old != 0) {
            // the inventory row shows the slot's items, the old one first: a tap equips it, the next cell the new one
            host.play("touch 125 356", "wait 10");
            assertEquals(old, stats.getLevelSlot(slot));
            host.play("touch 219 356", "wait 10");
            assertEquals(item.id, stats.getLevelSlot(slot));
        }
        // L1 sells the selected equipment for half its price
        host.play("key BUTTON_L1", "wait 10");
        // The sale returns half the price by integer division: a price of 25 returns 12.
        assertEquals(gold - item.groupId + item.groupId / 2, stats.getCredit());
        assertTrue(!knows(stats, item.id));
        // no offer and an empty equipment slot selected: BUY and SELL are hidden, and so are their panels' images
        java.lang.reflect.Field equip = ShopScreen.class.getDeclaredField("equipSlots");
        equip.setAccessible(true);
        // The first empty equipment cell is chosen, so no item is selected afterwards.
        for (Selector cell : (Selector[]) equip.get(ShopScreen.getInstance())) {
            if (cell.getTarget() == null) {
                host.play(Host.touchAt(cell), "wait 10");
                break;
            }
        }
        assertEquals(List.of(), Host.texts());
        assertFalse(draws("buyPanel") || draws("sellPanel"));
    }

    /** Whether the shop's panel draws an image: the render thread waits while the test draws it alone. */
    private boolean draws(String panel) throws Exception {
        java.lang.reflect.Field field = ShopScreen.class.getDeclaredField(panel), bound = mojo.GraphicsState.class.getDeclaredField("texture");
        field.setAccessible(true);
        bound.setAccessible(true);
        // Pausing the controller stops the render thread from drawing between the bind and the
        // check.
        host.controller.pause();
        try {
            // Clearing the bound texture first means any texture found afterwards was bound by
            // this panel.
            mojo.Gfx.bindTexture(null);
            ((Widget) field.get(ShopScreen.getInstance())).draw();
            // The static texture field in GraphicsState shows whether the draw bound an image.
            return bound.get(null) != null;
        } finally {
            // The finally block resumes the controller even when the draw throws.
            host.controller.resume();
        }
    }
}
