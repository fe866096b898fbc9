/*
 * Holds one locale variant: a list of locale names and parallel arrays of font ids and kinds.
 * matchesName tests a locale against the names, and findByKind resolves the first entry of a kind
 * through TextMeasurer.get.
 */
package mojo;

public final class VariantTable extends BaseEntry {
    private short[] ids;
    private byte[] kinds;
    private String[] names;

    @Override
    public final void readFields(DataReader stream) {
        names = stream.readAsciiArray();
        int count = stream.readShort();
        ids = new short[count];
        kinds = new byte[count];
        // ids[i] and kinds[i] describe the same entry; each pair is stored as a short followed by
        // a byte.
        for (int i = 0; i < count; i++) {
            ids[i] = (short) stream.readShort();
            kinds[i] = (byte) stream.readByte();
        }
    }

    public final TextMeasurer findByKind(int kind) {
        int count = ids.length;
        for (int i = 0; i < count; i++) {
            // The first matching kind wins, so later duplicates are never returned.
            if (kinds[i] == kind) {
                return TextMeasurer.get(ids[i]);
            }
        }
        return null;
    }

    public final boolean matchesName(String name) {
        // An empty name list matches every locale, so such a table acts as a default when it comes
        // after the specific ones.
        if (names.length == 0) {
            return true;
        }
        for (int i = 0; i < names.length; i++) {
            String entry = names[i];
            if (name.equals(entry)) {
                return true;
            }
        }
        return false;
    }
}
