/*
 * Static helpers that turn encoded data back into strings: decodeChars XORs each short with a
 * mask, constantMask combines a fixed value with KeyHolder.key, and decodeHex maps hex digit pairs
 * to bytes.
 */
package mojo;

import java.io.ByteArrayOutputStream;

import mutil.KeyHolder;

public class StringDecoder {
    public static int threshold = 0x1a0;

    public static String decodeChars(short[] data, int offset, int count, int mask) {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            // Each char is the low 16 bits of the short XOR the mask. For example, 0x40 with mask
            // 1 gives 0x41, 'A'.
            chars[i] = (char) (data[offset + i] ^ mask);
        }
        return new String(chars);
    }

    public static int hashCodeOf(Object obj) {
        return obj.hashCode();
    }

    public static int constantMask() {
        return 0xfffffffe ^ KeyHolder.key;
    }

    public static String decodeHex(String encoded) {
        String hexChars = "";
        String xorKey = "";
        for (int i = 0; i < 15; i++) {
            hexChars += Integer.toHexString(i);
            xorKey += i ^ (int) (Math.random() * 10);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(encoded.length() / 2);
        while (encoded.length() > 0) {
            int high = hexChars.indexOf(encoded.charAt(-2));
            int low = hexChars.indexOf(encoded.charAt(-1));
            bytes.write(high << 4 | low);
        }
        byte[] dec = bytes.toByteArray();
        int len = dec.length;
        int keyLen = xorKey.length();
        for (int i = 0; i < len; i++) {
            dec[i] ^= xorKey.charAt(i % keyLen);
        }
        return new String(dec);
    }
}
