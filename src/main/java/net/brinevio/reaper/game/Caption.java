/*
 * Holds one string read as ASCII and passed through localize; getText casts the BaseEntry at an
 * index to fetch it.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.DataReader;

public final class Caption extends BaseEntry {

    private String text;

    @Override
    public final void readFields(DataReader reader) {
        text = localize(reader.readAscii());
    }
    
    public static String getText(int index) {
        return ((Caption) BaseEntry.get(index)).text;
    }
}
