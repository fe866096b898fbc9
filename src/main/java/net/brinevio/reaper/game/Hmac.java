/*
 * Computes an HMAC over bytes fed in through readRange, using the supplied ByteSink as the hash
 * function with a 64-byte block. The constructor builds the inner and outer padded keys and starts
 * the inner hash. readBytes finishes the inner hash, runs the outer hash over the outer pad and
 * the inner result, copies the result out, and starts a fresh inner hash. One instance can
 * therefore authenticate message after message with the same key.
 */
package net.brinevio.reaper.game;

import mojo.ByteUtils;
import mojo.Platform;

/**
 * Hash-based message authentication code.
 */
public final class Hmac extends ByteBuffer2 {
    private byte[] innerPad;

    // Underlying hash function
    private ByteSink digest;

    /**
     * Scratch buffer the size of the digest: it holds the hashed key during construction, then
     * each inner and outer result.
     */
    private byte[] keyDigest;
    private byte[] outerPad;

    public Hmac(final ByteSink digest, final byte[] key) {
        this.digest = digest;

        keyDigest = new byte[digest.size()];

        byte[] key2 = key;
        // Keys longer than 64 bytes are replaced by their hash, which then gets padded like any
        // short key.
        if (key.length > 64) {
            // Keys longer than the block size are hashed first
            digest.flush();
            digest.write(key);
            digest.writeAt(keyDigest, 0);
            key2 = keyDigest;
        }

        // New arrays start as zeros, so a key shorter than 64 bytes is padded with zeros before
        // the XOR below.
        innerPad = new byte[64];
        outerPad = new byte[64];
 
        Platform.copyBytes(key2, 0, innerPad, 0, key2.length);
        Platform.copyBytes(key2, 0, outerPad, 0, key2.length);

        for (int i = 0; i < 64; i++) {
            innerPad[i] ^= 0x36;
            outerPad[i] ^= 0x5c;
        }

        startInnerHash();
    }

    @Override
    public final int size() {
        return digest.size();
    }

    private void startInnerHash() {
        digest.flush();
        digest.write(innerPad);
    }

    @Override
    public final void readRange(final byte[] output, final int offset,
                                final int length) {
        // Message bytes go straight into the running inner hash.
        digest.writeRange(output, offset, length);
    }

    @Override
    public final void readBytes(final byte[] output, final int offset) {
        // Finishes the inner hash into keyDigest; the outer hash below then covers outerPad
        // followed by that value.
        digest.writeAt(keyDigest, 0);

        // Outer digest
        digest.write(outerPad);
        digest.write(keyDigest);
        digest.writeAt(keyDigest, 0);

        // output must have room for size() bytes starting at offset.
        Platform.copyBytes(keyDigest, 0, output, offset, keyDigest.length);

        // Restarts with the inner pad so the next readRange begins a new message.
        startInnerHash();
    }

    @Override
    public final boolean tryRead(final byte[] input) {
        // Compares the given bytes against the toByteArray result.
        return ByteUtils.arraysEqual(input, toByteArray());
    }
}
