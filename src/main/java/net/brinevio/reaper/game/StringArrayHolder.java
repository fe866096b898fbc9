package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

/**
 * A string array read from data and passed through localizeAll.
 */
public final class StringArrayHolder extends BaseEntry {
    public String[] values;

    @Override
    public final void readFields(DataReader stream) {
        this.values = localizeAll(stream.readAsciiArray());
    }

    /**
     * The entry at index must be a StringArrayHolder, or the cast fails.
     */
    public static String[] getValues(int index) {
        return ((StringArrayHolder) BaseEntry.get(index)).values;
    }
}
