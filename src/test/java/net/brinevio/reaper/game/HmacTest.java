/*
 * Compares the game's Hmac and Sha1Digest with the JDK's HmacSHA256 and SHA-1 on the same bytes.
 * The Hmac checks cover a key longer than a block, reuse of one instance for successive messages,
 * and input from the middle of an array. The SHA-1 checks cover lengths around the block and
 * padding edges, split writes, output at an offset, and copying a digest mid-message.
 */
package net.brinevio.reaper.game;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HmacTest {
    private static byte[] hex(String s) {
        // Two hex digits make each byte; halving the length would drop an odd final digit.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * The reference result comes from a fresh JDK Mac on every call, so it never depends on
     * earlier messages.
     */
    private static byte[] jdk(byte[] key, byte[] msg) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(msg);
    }

    @Test
    public void matchesHmacSha256ForShortAndLongKeysAndIsReusable() throws Exception {
        // RFC 4231 test case 6: a 131-byte key is hashed first.
        byte[] key6 = new byte[131];
        Arrays.fill(key6, (byte) 0xaa);
        byte[] msg6 = "Test Using Larger Than Block-Size Key - Hash Key First".getBytes(StandardCharsets.US_ASCII);

        Hmac h6 = new Hmac(new Digest(), key6);
        h6.writeBytes(msg6);
        assertArrayEquals(hex("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54"), h6.toByteArray());

        // A short key; the same instance signs the next message afresh (codec and signer reuse one).
        byte[] key = "reaper".getBytes(StandardCharsets.ISO_8859_1);
        Hmac h = new Hmac(new Digest(), key);
        byte[] msg = new byte[300];
        for (int i = 0; i < msg.length; i++) msg[i] = (byte) (i * 7);
        // The second round passes only if toByteArray leaves the Hmac ready for a new message
        // under the same key.
        for (int round = 0; round < 2; round++) {
            h.writeBytes(msg);
            assertArrayEquals(jdk(key, msg), h.toByteArray());
        }
        // Data from the middle of a buffer (the codec's scratch holds more than the message).
        h.readRange(msg, 10, 100);
        assertArrayEquals(jdk(key, Arrays.copyOfRange(msg, 10, 110)), h.toByteArray());
    }

    @Test
    public void sha1MatchesTheJdkAcrossBlocksOffsetsAndCopies() throws Exception {
        MessageDigest jdk = MessageDigest.getInstance("SHA-1");
        byte[] msg = new byte[300];
        for (int i = 0; i < msg.length; i++) msg[i] = (byte) (i * 13);
        byte[] out = new byte[24];
        Sha1Digest d = new Sha1Digest();
        // 0 is the empty message. 55 bytes still fit padding and length in one 64-byte block,
        // while 56 need a second. 64, 130 and 300 span whole and partial blocks. For n = 130 the
        // pieces are 43 bytes, then 87 bytes from offset 43.
        for (int n : new int[] {0, 55, 56, 64, 130, 300}) {
            // In two pieces, the second from an offset; the digest goes to out at 4.
            d.flush();
            d.writeRange(msg, 0, n / 3);
            d.writeRange(msg, n / 3, n - n / 3);
            d.writeAt(out, 4);
            assertArrayEquals(jdk.digest(Arrays.copyOf(msg, n)), Arrays.copyOfRange(out, 4, 24));
        }
        // A copy made mid-block continues the shared prefix.
        d.writeRange(msg, 0, 100);
        Sha1Digest e = new Sha1Digest();
        e.copyFrom(d);
        e.writeRange(msg, 100, 50);
        e.writeAt(out, 0);
        assertArrayEquals(jdk.digest(Arrays.copyOf(msg, 150)), Arrays.copyOf(out, 20));
    }
}
