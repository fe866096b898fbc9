/*
 * Stores rectangles by key as six shorts each (key, left, top, right, bottom and a constant 1) and
 * finds them with a linear scan.
 */
package net.brinevio.reaper.game;

import mojo.Rect;

public final class RecordTable {
	
	public RecordTable(int capacity) {
		// At most capacity records fit.
		records = new short[capacity * 6];
	}
	
	public final void addRecord(int key, int left, int top, int right, int bottom) {
		int pos = count * 6;
		records[pos ++] = (short) key;
		records[pos ++] = (short) left;
		records[pos ++] = (short) top;
		records[pos ++] = (short) right;
		records[pos ++] = (short) bottom;
		records[pos ++] = 1;
		count++;
	}

	public final void lookup(int key, Rect rect) {
		int pos = 0;
		for (int i = 0; i < count; i++, pos += 6) {
			// Keys and coordinates are cut to shorts, so keys must lie in -32768 to 32767 to
			// match. The first match wins, and a missing key leaves rect unchanged.
			if (records[pos] == key) {
				rect.left = records[pos + 1];
				rect.top = records[pos + 2];
				rect.right = records[pos + 3];
				rect.bottom = records[pos + 4];
				return;
			}
		}
	}
	
	private int count;
	private short[] records;
}
