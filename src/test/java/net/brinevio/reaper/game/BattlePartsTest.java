/*
 * Exercises battle classes directly on the JVM, without Robolectric. Each test sets private fields
 * through set, calls one method, and checks either its result or only that it returns without an
 * exception.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Pieces of the battle that run without Android: damage scales, blasts, scenery towers and their batch. */
public class BattlePartsTest {

    /**
     * Looks the field up on owner rather than on target's class, so a field declared on a
     * superclass can be set; a null target sets a static field.
     */
    private static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Bits 0 and 1 of the armour flags are no scale; bit 2 picks scale 0, bit 3 scale 1. */
    @Test
    public void armourBitsFromTwoUpPickScalesFromZeroUp() throws Exception {
        // kind becomes the only entry of the static BaseEntry table, at index 0, with seven scales
        // that act as percentages in the checks below.
        Modifiers kind = new Modifiers();
        set(kind, Modifiers.class, "scales", new int[] {50, 25, 100, 100, 100, 100, 100});
        set(null, mojo.BaseEntry.class, "entries", new mojo.BaseEntry[] {kind});
        // Worked numbers: 0x3 has only bits 0 and 1, so 65536 comes back unchanged. 0x4 picks
        // scales[0] = 50 and gives 32768. 0x8 picks scales[1] = 25 and gives 16384.
        assertEquals(65536, Modifiers.scale(0, 65536, 0x3));
        assertEquals(32768, Modifiers.scale(0, 65536, 0x4));
        assertEquals(16384, Modifiers.scale(0, 65536, 0x8));
    }

    /** A blast whose data has no pattern flag (its pattern stays null) ticks without one. */
    @Test
    public void aBlastWithoutPatternTicks() {
        new Blast().onFrame();
    }

    /** A tower's copy shows the same frame (its level) as the tower. */
    @Test
    public void aTowersCopyKeepsItsLevel() throws Exception {
        Tower tower = new Tower();
        set(tower, Tower.class, "level", 2);
        assertEquals(2, ((Tower) tower.copy()).getLevel());
    }

    /** Towers whose right edge is 256 px: the view at x 256 still finds its column (none drawn past it). */
    @Test
    public void theViewAtTheTowersRightEdgeFindsItsColumn() throws Exception {
        SortedBatch batch = new SortedBatch();
        set(batch, SortedBatch.class, "maxDepth", 256);
        // screenWidth is static, so this value stays set for later tests in the same JVM.
        GameScreen2.screenWidth = 800;
        batch.layout();
        // 256 << 16 is x 256 in 16.16 fixed point (16777216), the towers' right edge; the test
        // passes if draw returns.
        batch.draw(256 << 16, 0);
    }
}
