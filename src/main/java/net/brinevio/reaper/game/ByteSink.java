/*
 * Abstract byte output with range writes, positioned writes, flushing and a size; write passes a
 * whole array to writeRange.
 */
package net.brinevio.reaper.game;

public abstract class ByteSink {

    public abstract void flush();

    public abstract void writeRange(byte[] data, int offset, int length);

    public abstract void writeAt(byte[] data, int offset);

    public abstract int size();

    public final void write(byte[] data) {
        writeRange(data, 0, data.length);
    }
}
