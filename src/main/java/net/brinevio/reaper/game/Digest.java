/*
 * Wraps the JDK SHA-256 MessageDigest behind the ByteSink interface. writeRange feeds bytes in,
 * and writeAt writes the finished 32-byte hash into the caller's array; MessageDigest resets
 * itself after each digest. flush drops any bytes fed so far.
 */
package net.brinevio.reaper.game;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * SHA-256 digest over a byte stream: 32-byte output, 64-byte blocks. writeAt finishes the hash and
 * starts the next one.
 */
public final class Digest extends ByteSink {
    private final MessageDigest hash;

    public Digest() {
        try {
            hash = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this exception is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int size() {
        return 32;
    }

    @Override
    public void flush() {
        hash.reset();
    }

    @Override
    public void writeRange(byte[] data, int offset, int length) {
        hash.update(data, offset, length);
    }

    @Override
    public void writeAt(byte[] data, int offset) {
        try {
            // data needs 32 free bytes from offset; a shorter space throws a DigestException,
            // which is rethrown here as unchecked.
            hash.digest(data, offset, 32);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
