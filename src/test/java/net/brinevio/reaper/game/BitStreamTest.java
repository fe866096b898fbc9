/*
 * Checks BitStream round trips. Values of every width the save writes are read back in order after
 * finish. A count reserved early with a mark is filled in later without moving the end. The second
 * test then reads those bytes through another stream limited to part of the data.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitStreamTest {
    @Test
    public void everyWidthTheSaveWritesReadsBackInOrder() {
        BitStream s = new BitStream(256);
        s.writeByte(-5);
        s.writeByte(200);
        s.writeShort(-2);
        s.writeShort(65000);
        s.writeInt(100000);      // XP above 16 bits; low half 0x86A0 has its top bit set
        s.writeInt(-123456789);
        s.writeLong(0x123456789ABCDEF0L);
        s.writeLong(-2L);
        s.writeShortArray(new short[] {-1, 0, 32767});
        s.writeString("Sæl «x»");
        int end = s.getPosition();
        // finish switches the stream to reading; afterwards length() is the number of bytes left
        // to read, which is the whole written span.
        s.finish();
        assertEquals(end, s.length());
        assertEquals(-5, s.readByte());
        assertEquals(200, s.readUnsignedByte());
        assertEquals(-2, s.readShort());
        assertEquals(65000, s.readUnsignedShort());
        assertEquals(100000, s.readInt());
        assertEquals(-123456789, s.readInt());
        assertEquals(0x123456789ABCDEF0L, s.readLong());
        assertEquals(-2L, s.readLong());
        assertArrayEquals(new short[] {-1, 0, 32767}, s.readShortArray());
        assertEquals("Sæl «x»", s.readString());
        assertEquals(0, s.length());
    }

    @Test
    public void backFilledCountKeepsTheEndAndTheSize() {
        // GameScreen.saveState reserves a count with pushMark/skip and fills it with toggleMark;
        // persist then saves size() bytes.
        BitStream s = new BitStream(64);
        s.writeInt(7);
        s.pushMark();
        s.skip(2);
        s.writeLong(1L);
        s.writeLong(2L);
        // Trace: the int takes 4 bytes, the mark is at 4, skip moves to 6, and the two longs end
        // at 22. toggleMark goes to the mark, so the short lands at 4..5. The second toggleMark
        // returns to 22, so the byte ends at 23.
        s.toggleMark();
        s.writeShort(2);
        s.toggleMark();
        s.writeByte(9);
        assertEquals(23, s.getPosition());
        assertEquals(23, s.size());

        // A reader over part of the bytes stops at the limit; length() is what is left.
        BitStream r = new BitStream(0);
        r.setData(s.getBytes(), 0, s.size());
        assertEquals(7, r.readInt());
        assertEquals(2, r.readUnsignedShort());
        // A limit of 6 + 16 = 22 makes length() count only the two longs; raising the limit to 23
        // exposes the final byte.
        r.setLimit(r.getPosition() + 16);
        assertEquals(16, r.length());
        assertEquals(1L, r.readLong());
        assertEquals(2L, r.readLong());
        assertEquals(0, r.length());
        r.setLimit(s.size());
        assertEquals(9, r.readByte());
        assertEquals(0, r.length());
    }
}
