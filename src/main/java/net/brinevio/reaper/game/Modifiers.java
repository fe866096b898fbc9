/*
 * Modifiers reads per-index settings from a DataReader and scales values by the percentages chosen
 * through the bits of a target mask.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;
import mojo.FixedMath;

public final class Modifiers extends BaseEntry {

	private int[] scales = new int[7];
	private boolean enabled = true;
	private boolean paused;

	@Override
	public final void readFields(DataReader r) {
		// Three presence bits say which of the next three optional fields follow; the byte flagged
		// by the lowest bit is read but not stored.
		int available = r.readBits(3);
		if ((available & 0x1) != 0) r.readByte();
		if ((available & 0x2) != 0) enabled = r.readBoolean();
		if ((available & 0x4) != 0) paused = r.readBoolean();
		int count = r.readShort();
		for (int i = 0; i < count; i++) {
			int index = r.readByte();
			int scale = r.readShort();
			// index must be 0 to 6, and any scale left unread stays 0.
			scales[index] = scale;
		}
	}

	public static boolean isPaused(int index) {
		return ((Modifiers)get(index)).paused;
	}

	public static boolean isEnabled(int index) {
		return ((Modifiers)get(index)).enabled;
	}

	public static int scale(int index, int value, int target) {
		int[] scales = ((Modifiers)get(index)).scales;
		long accumulated = 65536L;
		// the two lowest bits of target do not select a scale; bits 2 to 8 select scales 0 to 6
		int mask = target >> 2;
		for (int i = 0; i < 7; i++) {
			// Each step truncates. Target 12 gives mask 3, so scales 0 and 1 apply: with 50 and
			// 200, 65536 becomes 32768, then 65536 again. A selected scale of 0 zeroes the result.
			if ((mask & (1 << i)) != 0) accumulated = (accumulated * scales[i]) / 100;
		}
		return FixedMath.multiply(value, (int)accumulated);
	}
}
