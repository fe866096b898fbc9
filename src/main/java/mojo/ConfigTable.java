/*
 * Reads a count-prefixed list of variant tables and makes the first one that matches Loader.locale
 * the static active table, which lookup then searches by kind.
 */
package mojo;

public final class ConfigTable extends BaseEntry {
    private static VariantTable activeTable;
    private VariantTable[] tables;

    @Override
    public final void readFields(DataReader stream) {
        int count = stream.readShort();
        tables = new VariantTable[count];
        for (int i = 0; i < count; i++) {
            VariantTable entry = new VariantTable();
            entry.readFields(stream);
            tables[i] = entry;
        }
        // If no table matches, activeTable keeps its previous value, which is null before any
        // read. A table with no names matches any locale.
        String name = Loader.locale;
        for (int i = 0; i < tables.length; i++) {
            VariantTable table = tables[i];
            if (table.matchesName(name)) {
                activeTable = table;
                break;
            }
        }
    }

    public static TextMeasurer lookup(int kind) {
        return activeTable == null ? null : activeTable.findByKind(kind);
    }
}
