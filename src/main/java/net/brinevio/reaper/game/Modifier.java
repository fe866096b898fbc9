/*
 * Reads one modifier: a stat byte, a 4-bit mask, then the optional fields that the mask selects.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class Modifier extends BaseEntry {

	public Modifier() {
		// -1 has every bit set; when the Frame bit is present, levelMask is replaced by the single
		// bit 1 << byte.
		levelMask = -1;
	}

	@Override
	public final void readFields(DataReader reader) {
		stat = reader.readByte();
		int mask = reader.readBits(4);
		if ((mask & Frame) != 0) {
			levelMask = 1 << reader.readByte();
		}
		if ((mask & IntField) != 0) {
			operation = 0;
			amount = reader.readInt();
		}
		// If several value bits are set, each reads its own int, and the last one read decides
		// operation and amount. With none set, both stay 0.
		if ((mask & ColorField) != 0) {
			operation = 1;
			amount = reader.readInt();
		}
		if ((mask & FloatField) != 0) {
			operation = 2;
			amount = reader.readInt();
		}
	}

	public int stat;
	public int operation;
	public int amount;
	public int levelMask;
		
	private static final int Frame 		= 0x01;
	private static final int IntField 	= 0x02;
	private static final int ColorField = 0x04;
	private static final int FloatField = 0x08;		
}
