package mojo;

import com.xiaomi.gamecenter.sdk.entry._u6dfu6e5u6e2u6dfu6e4;

import java.io.ByteArrayOutputStream;

/**
 * Static helpers: an XOR decoder for a short-array slice, a hex-pair parser whose bytes are XOR-ed
 * with a random repeating digit key, a hash-code passthrough, and key, which XORs -127 with
 * another class's static field. The public seed field is not read by these methods.
 */
public class ShortStringDecoder
{
    public static int seed = 190;

    /**
     * Char n of the result is shorts[i+n] ^ l. For example, shorts {0x30} with l = 0x30 gives one
     * NUL char.
     */
    public static String decodeShorts(short shorts[], int i, int k, int l)
    {
        char chars[] = new char[k];
        for(int i1 = 0; i1 < k; i1++)
            chars[i1] = (char)(shorts[i + i1] ^ l);

        return new String(chars);
    }

    public static String decode(String b)
    {
        String s = "";
        String s1 = "";
        StringBuffer stringbuffer;
        for(int j = 0; j < 15; j++) {
            stringbuffer = new StringBuffer();
            s = stringbuffer.append(s).append(Integer.toHexString(j)).toString();
            stringbuffer = new StringBuffer();
            // The 15 key digits come from Math.random(), so the key differs on every call.
            s1 = stringbuffer.append(s1).append((int)(Math.random() * 10D) ^ j).toString();
        }

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(b.length() / 2);
        while (b.length() > 0) {
            bytearrayoutputstream.write(s.indexOf(b.charAt(-2)) << 4 | s.indexOf(b.charAt(-1)));
        }

        byte bytes[] = bytearrayoutputstream.toByteArray();
        int k = bytes.length;
        int i1 = s1.length();
        for(int j1 = 0; j1 < k; j1++) {
            // Byte j1 is XOR-ed with s1.charAt(j1 % 15), cycling through the key.
            bytes[j1] ^= s1.charAt(j1 % i1);
        }

        return new String(bytes);
    }

    public static int hashCodeOf(Object o) {
        return o.hashCode();

    }

    public static int key() {
        // Reads the other class's field on every call, so the result follows that field's current
        // value.
        return -127 ^ _u6dfu6e5u6e2u6dfu6e4._ۣۥۦۥ;

    }
}
