/*
 * Round-trips save data through PacketCodec. finish() yields the stream for the payload and seal()
 * masks it and appends a MAC. The resulting bytes open in a fresh codec with the same key and
 * buffer size, and the codec refuses null, short, oversized, cut, bit-flipped or foreign-keyed
 * files.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class PacketCodecTest {
    /** What persist writes: the bytes [0, size()) after seal. */
    private static byte[] sealed(PacketCodec codec, int payloadInts) {
        // The order matters: finish() before the payload is written, seal() after it.
        BitStream out = codec.finish();
        for (int i = 0; i < payloadInts; i++) {
            out.writeInt(i * 100003);
        }
        out = codec.seal();
        // The sealed buffer can be larger than the data, so only the first size() bytes are kept,
        // as persist writes them.
        return Arrays.copyOf(out.getBytes(), out.size());
    }

    @Test
    public void sealedSaveOpensInANewCodecWithItsPayloadOnly() {
        byte[] file = sealed(new PacketCodec("reaper", 4096), 50);
        // A 4-byte header, 50 ints of 4 bytes (200 bytes) and a 32-byte MAC give 236 bytes.
        assertEquals(4 + 200 + 32, file.length);
        // Masked: the magic 0xFACE is not in the clear.
        assertNotEquals((byte) 0xFA, file[0]);

        BitStream in = new PacketCodec("reaper", 4096).open(file);
        assertNotNull(in);
        assertEquals(200, in.length());
        for (int i = 0; i < 50; i++) {
            assertEquals(i * 100003, in.readInt());
        }
        assertEquals(0, in.length());

        // The largest payload that fits the 4096-byte buffer with its MAC still opens.
        byte[] full = sealed(new PacketCodec("reaper", 4096), (4096 - 4 - 32) / 4);
        // (4096 − 4 − 32) / 4 = 1015 ints, which is 4060 bytes, and 4 + 4060 + 32 = 4096 exactly.
        assertEquals(4096, full.length);
        assertNotNull(new PacketCodec("reaper", 4096).open(full));
    }

    @Test
    public void damagedOrForeignSavesAreRefused() {
        PacketCodec codec = new PacketCodec("reaper", 4096);
        byte[] file = sealed(codec, 10);
        assertNull(codec.open(null));
        // 3 bytes is shorter than the 4-byte header, and 4097 is one byte over the buffer.
        assertNull(codec.open(new byte[3]));
        assertNull(codec.open(new byte[4097]));
        assertNull(codec.open(Arrays.copyOf(file, file.length - 1)));  // MAC cut short
        for (int at : new int[] {0, 3, 20, file.length - 1}) {          // magic, length, payload, MAC
            byte[] bad = file.clone();
            bad[at] ^= 0x10;
            assertNull("byte " + at, codec.open(bad));
        }
        // The same bytes under another key string fail the MAC.
        assertNull(new PacketCodec("other", 4096).open(file));
        // A refused file leaves the codec able to open a good one.
        assertNotNull(codec.open(file));
    }
}
