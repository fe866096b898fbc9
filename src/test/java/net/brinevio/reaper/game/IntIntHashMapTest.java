/*
 * Checks that put returns the value already stored for a key. The first put stores and returns its
 * own value, and a later put returns the old value rather than -1, across growth from an initial
 * size of 4 to 200 keys.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntIntHashMapTest {
    @Test
    public void putKeepsTheFirstValueOfEachKeyThroughGrowth() {
        IntIntHashMap map = new IntIntHashMap(4, 50);
        for (int key = 0; key < 200; key++) {
            assertEquals(key * 3, map.put(key, key * 3));
        }
        for (int key = 0; key < 200; key++) {
            assertEquals(key * 3, map.put(key, -1));
        }
    }
}
