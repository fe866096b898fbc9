/*
 * Computes SHA-1 digests step by step. flush loads the standard initial chaining values.
 * writeRange adds bytes, compressing each full 64-byte block and keeping the remainder in the
 * buffer. writeAt pads the message, writes the 20-byte big-endian digest into the target array and
 * resets the state. flush must run before the first write, because the chaining values otherwise
 * start at zero. copyFrom copies the running state, so the copy can continue from the same point.
 */
package net.brinevio.reaper.game;

public final class Sha1Digest extends ByteSink {
    private int h0, h1, h2, h3, h4;
    private int count;
    private int[] w = new int[80];
    // The partial block, with room for the padding of a second block
    private final byte[] buffer = new byte[128];

    @Override
    public int size() {
        return 20;
    }

    @Override
    public void flush() {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;
        count = 0;
    }

    @Override
    public void writeRange(byte[] data, int start, int length) {
        int i = start;
        int remaining = length;
        // bufPos is the number of bytes already held, and needed is the number that would complete
        // the block. With 10 held and a 100-byte write, 54 bytes complete a block and the other 46
        // go to the start of the buffer. count then becomes 110, and 110 & 63 = 46.
        int bufPos = count & 63;
        count += length;
        int needed = 64 - bufPos;

        // A zero-length write takes the else branch and copies nothing.
        if (length >= needed) {
            mojo.Platform.copyBytes(data, i, buffer, bufPos, needed);
            processBlock(buffer, 0);
            i += needed;
            remaining -= needed;
            // Whole blocks are compressed straight from the caller's array without copying.
            while (remaining >= 64) {
                processBlock(data, i);
                i += 64;
                remaining -= 64;
            }
            mojo.Platform.copyBytes(data, i, buffer, 0, remaining);
        } else {
            mojo.Platform.copyBytes(data, i, buffer, bufPos, length);
        }
    }

    @Override
    public void writeAt(byte[] data, int offset) {
        int bufPos = count % 64;
        // padLen counts the 0x80 byte plus the zeros, so the 8-byte length ends exactly on a block
        // boundary. bufPos 10 gives 46, and 10 + 46 + 8 = 64, which is one block. bufPos 60 gives
        // 60, and 60 + 60 + 8 = 128, which is two blocks.
        int padLen = bufPos < 56 ? 56 - bufPos : 120 - bufPos;
        int pos = bufPos;

        buffer[pos++] = (byte) 0x80;
        for (int j = 1; j < padLen; j++) {
            buffer[pos++] = 0;
        }

        // The length field is the message length in bits, stored big-endian.
        long bits = count << 3;
        buffer[pos++] = (byte)(bits >> 56);
        buffer[pos++] = (byte)(bits >> 48);
        buffer[pos++] = (byte)(bits >> 40);
        buffer[pos++] = (byte)(bits >> 32);
        buffer[pos++] = (byte)(bits >> 24);
        buffer[pos++] = (byte)(bits >> 16);
        buffer[pos++] = (byte)(bits >> 8);
        buffer[pos++] = (byte) bits;

        int blocks = pos / 64;
        int off = 0;
        for (int i = 0; i < blocks; i++) {
            processBlock(buffer, off);
            off += 64;
        }

        writeIntBE(data, offset + 0, h0);
        writeIntBE(data, offset + 4, h1);
        writeIntBE(data, offset + 8, h2);
        writeIntBE(data, offset + 12, h3);
        writeIntBE(data, offset + 16, h4);

        // Resetting here lets the same instance start a new message right away.
        flush();
    }

    private static void writeIntBE(byte[] data, int offset, int value) {
        int pos = offset;
        data[pos++] = (byte)(value >> 24);
        data[pos++] = (byte)(value >> 16);
        data[pos++] = (byte)(value >> 8);
        data[pos] = (byte) value;
    }

    private void processBlock(byte[] data, int offset) {
        int a = h0, b = h1, c = h2, d = h3, e = h4;
        int off = offset;

        for (int t = 0; t < 16; t++) {
            // Java bytes are signed, so the lower three bytes are masked. The sign bits of the top
            // byte are shifted out by << 24.
            w[t] = (data[off] << 24) | ((data[off + 1] & 0xff) << 16) | ((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff);
            off += 4;
        }
        for (int t = 16; t < 80; t++) {
            int val = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            // This is a rotate left by one bit.
            w[t] = (val << 1) | (val >>> 31);
        }

        int tmp;
        // Four groups of 20 steps, each with its own function and constant. Every step rotates a
        // left by 5 and b by 30.
        for (int t = 0; t < 20; t++) {
            tmp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[t] + 0x5a827999;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = tmp;
        }
        for (int t = 20; t < 40; t++) {
            tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] + 0x6ed9eba1;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = tmp;
        }
        for (int t = 40; t < 60; t++) {
            tmp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[t] + 0x8f1bbcdc;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = tmp;
        }
        for (int t = 60; t < 80; t++) {
            tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] + 0xca62c1d6;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = tmp;
        }

        h0 += a; h1 += b; h2 += c; h3 += d; h4 += e;
    }

    public final void copyFrom(Sha1Digest other) {
        h0 = other.h0;
        h1 = other.h1;
        h2 = other.h2;
        h3 = other.h3;
        h4 = other.h4;
        count = other.count;
        mojo.Platform.copyInts(other.w, 0, w, 0, 80);
        // 64 bytes are enough, because between calls the buffered partial block is always shorter
        // than 64 bytes; writeAt fills the padding area afresh.
        mojo.Platform.copyBytes(other.buffer, 0, buffer, 0, 64);
    }
}
