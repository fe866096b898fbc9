/*
 * Fills a RecordTable of capacity 30 with 30 records and looks up the last one, to check that no
 * slot is lost at the capacity limit.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import mojo.Rect;

public class RecordTableTest {
    @Test
    public void holdsAsManyRecordsAsItsCapacity() {
        RecordTable table = new RecordTable(30);
        for (int key = 0; key < 30; key++) {
            table.addRecord(key, key, 1, 2, 3);
        }
        Rect rect = new Rect();
        // Record 29 is written as (29, 29, 1, 2, 3), so left must be 29 and bottom 3.
        table.lookup(29, rect);
        assertEquals(29, rect.left);
        assertEquals(3, rect.bottom);
    }
}
