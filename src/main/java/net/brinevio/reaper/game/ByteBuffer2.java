package net.brinevio.reaper.game;

/**
 * Abstract byte source whose subclasses supply size and copying; toByteArray allocates size()
 * bytes and fills them through readBytes, and writeBytes hands the whole array to readRange.
 */
public abstract class ByteBuffer2 {

    public final void writeBytes(byte[] data) {
        readRange(data, 0, data.length);
    }

    public final byte[] toByteArray() {
        byte[] buf = new byte[size()];
        readBytes(buf, 0);
        return buf;
    }

    public abstract int size();

    public abstract void readBytes(byte[] dest, int offset);

    public abstract void readRange(byte[] dest, int offset, int length);

    public abstract boolean tryRead(byte[] dest);
}
