/*
 * Reads one catalogue entry in a fixed order: two version bytes, an id, a localized title,
 * localized labels, then a short count followed by that many Modifier records. ItemRow uses id for
 * the icon, labels by state, and majorVersion as the badge total.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class ModelData extends BaseEntry {
	
	@Override
	public final void readFields(DataReader reader) {
		majorVersion = reader.readByte();
		minorVersion = reader.readByte();
		id = reader.readShort();
		title = localize(reader.readAscii());
		labels = localizeAll(reader.readAsciiArray());
		int count = reader.readShort();
		entries = new Modifier[count];
		for (int i = 0; i < count; i++) {
			Modifier modifier = new Modifier();
			modifier.readFields(reader);
			entries[i] = modifier;
		}
	}

	public int majorVersion;
	public int minorVersion;
	public int id;
	public String title;
	public String[] labels;
	public Modifier[] entries;
}
