/*
 * A data entry that holds, for each slot, a figure id, an optional variant and a localized label,
 * read from the data stream and looked up by slot index. forIndex maps a small index to a stored
 * entry id, and index 0 means no table.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;
import mojo.FigurePart;

public final class ShadeTable extends BaseEntry {
    private short[] figureId;
    private short[] variant;
    private String[]  label;

    @Override
    public void readFields(DataReader reader) {
        int count = reader.readShort();
        figureId = new short[count];
        variant  = new short[count];
        label    = new String[count];

        for (int i = 0; i < count; i++) {
            // Each record names its own slot, so records may come in any order. A slot must be
            // below the record count, and any slot that no record names keeps a null label and a
            // zero figure id.
            int idx = reader.readByte();
            figureId[idx] =        (short) reader.readShort();
            if (reader.readBit())
                variant[idx] =     (short) reader.readShort();
            label[idx]    =                localize(reader.readAscii());
        }
    }

    public FigurePart getFigure(int index) {
        return FigurePart.getSection(figureId[index]);
    }

    public int getVariant(int index) {
        return variant[index];
    }

    public String getLabel(int index) {
        return label[index];
    }

    private static final int[] IDS = { 0, 595, 597, 598, 599, 594, 600 };

    public static ShadeTable forIndex(int i) {
        // Index 0 returns null, which ResultPanel.show takes as having no table. An index above 6
        // is outside IDS.
        return i == 0 ? null : (ShadeTable)BaseEntry.get(IDS[i]);
    }
}
