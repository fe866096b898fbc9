/*
 * Tests PlayerStats levelling and its save/load round trip. newStats builds a GameConfig with 30
 * unit types, each with majorVersion 5, and resets the IdPool first. The load test then lowers
 * unit type 2's majorVersion to 3 before loading, and getUnit(2) comes back as 3 rather than the 4
 * saved.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerStatsTest {
    /**
     * The config is shared by newStats and the load step, so a change made to it between save and
     * load shows up on load.
     */
    private final GameConfig config = new GameConfig();

    private PlayerStats newStats() {
        // The same IdPool.initialize(0) call also precedes acquire in the IdPool test.
        IdPool.initialize(0);
        config.unitTypes = new ModelData[30];
        for (int i = 0; i < 30; i++) {
            config.unitTypes[i] = new ModelData();
            config.unitTypes[i].majorVersion = 5;
        }
        PlayerStats stats = new PlayerStats();
        stats.init(config);
        return stats;
    }

    @Test
    public void levelsRiseOnlyWhenAThresholdIsCrossedAndStopAt60() {
        PlayerStats stats = newStats();
        // XP 299 stays below the first threshold of 300, and adding 1 crosses it: level 1,
        // threshold 300, next 1000.
        assertFalse(stats.tryLevelUp(299));
        assertEquals(0, stats.getLevelIndex());
        assertTrue(stats.tryLevelUp(1));
        assertEquals(1, stats.getLevelIndex());
        assertEquals(300, stats.threshold);
        assertEquals(1000, stats.nextThreshold);
        // 10,000,000 more XP stops at level 60, and the final tryLevelUp(1) returns false.
        // Experience still sums 299 + 1 + 10000000 + 1 = 10000301.
        assertTrue(stats.tryLevelUp(10000000));
        assertEquals(60, stats.getLevelIndex());
        assertTrue(stats.nextThreshold > stats.threshold);   // XpBar divides by the difference
        assertFalse(stats.tryLevelUp(1));
        assertEquals(10000301, stats.getExperience());
    }

    @Test
    public void aNewIdPoolEntryHoldsItsInitialValue() {
        IdPool.initialize(0);
        int id = IdPool.acquire(42);
        assertEquals(42, IdPool.get(id));
    }

    @Test
    public void saveThenLoadKeepsLargeValuesAndRecomputesTheLevel() {
        PlayerStats stats = newStats();
        stats.tryLevelUp(100000);   // XP, credit and credit earned above 16 bits
        stats.addCredit(70000);
        stats.addEnemiesDefeated(3);
        stats.setTimer(13);
        for (int i = 0; i < 5; i++) stats.addSkillPoint(0);
        for (int i = 0; i < 4; i++) stats.incUnit(2);
        stats.addKnown(305);
        stats.setLevelSlot(2, 305);
        stats.addVictory();
        stats.addLoss();
        stats.addLoss();

        BitStream s = new BitStream(1024);
        stats.save(s);
        s.finish();
        // The cap is lowered after saving, so the four units saved are cut to 3 on load.
        config.unitTypes[2].majorVersion = 3;  // a lowered cap applies on load
        PlayerStats loaded = new PlayerStats();
        loaded.init(config);
        loaded.load(s);

        // Load consumes exactly what save wrote.
        assertEquals(0, s.length());
        assertEquals(100000, loaded.getExperience());
        assertTrue(loaded.getLevelIndex() > 20);
        // The level is checked against the saved stats, not read back as a stored value.
        assertEquals(stats.getLevelIndex(), loaded.getLevelIndex());
        // Credit comes back 1000 above the 70000 added, while credit earned counts only the 70000.
        assertEquals(71000, loaded.getCredit());
        assertEquals(70000, loaded.getCreditEarned());
        assertEquals(3, loaded.getEnemiesDefeated());
        assertEquals(16, loaded.getTimer());
        assertEquals(1, loaded.getSkillPoints());
        assertEquals(3, loaded.getUnit(2));
        assertEquals(3, loaded.getKnownCount());
        assertTrue(loaded.containsKnown(305) && loaded.containsKnown(801));
        assertEquals(305, loaded.getLevelSlot(2));
        assertEquals(1, loaded.getVictories());
        assertEquals(2, loaded.getLosses());
    }
}
