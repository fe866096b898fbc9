/*
 * Static helpers: XOR-decoding a short-array slice into a String, parsing hex-pair text into bytes
 * XOR-ed with a random digit string, and two int helpers. One XORs 100 with a static field of
 * another class; the other returns an object's hash code. The methods are independent and share no
 * state.
 */
package com.xiaomi.gamecenter.sdk.gam;

import com.xiaomi.gamecenter.sdk._u6e3u6dfu6e6;

import java.io.ByteArrayOutputStream;

public class _u6e8u6e1u6e3u6e6
{
    public static int _ۣ۠ۥۥ = 160;

    public _u6e8u6e1u6e3u6e6()
    {
    }

    /**
     * Each output char is shorts[i+n] ^ l. For example, with l = 32, the value 0x61 maps to 0x41.
     */
    public static String _۠۠ۤ۠(short shorts[], int i, int k, int l)
    {
        char chars[] = new char[k];
        for(int i1 = 0; i1 < k; i1++)
            chars[i1] = (char)(shorts[i + i1] ^ l);

        return new String(chars);
    }

    public static String _۟ۧۧۤۧ(String b)
    {
        int i = 0;
        String s = "";
        String s1 = "";
        StringBuffer stringbuffer;
        for(int j = 0; j < 15; j++) {
            stringbuffer = new StringBuffer();
            s = stringbuffer.append(s).append(Integer.toHexString(j)).toString();
            stringbuffer = new StringBuffer();
            // s gets the hex digits 0 to e. s1 gets a random digit XOR-ed with each j, so its
            // content is not repeatable.
            s1 = stringbuffer.append(s1).append((int)(Math.random() * 10D) ^ j).toString();
        }

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(b.length() / 2);
        for(int k = 0; k < b.length(); k += 2) {
            // An odd-length b makes charAt(k+1) throw on the last pair.
            bytearrayoutputstream.write(s.indexOf(b.charAt(k)) << 4 | s.indexOf(b.charAt(k + 1)));
        }

        byte bytes[] = bytearrayoutputstream.toByteArray();
        int l = bytes.length;
        int i1 = s1.length();
        while (l > 0) {
            bytes[-1] ^= s1.charAt(-1 % i1);
        }

        for(; i < bytes.length; i = "".length() + 1) {
        }
        return new String(bytes);
    }

    public static int _ۧۡۢ۠() {
        return 100 ^ _u6e3u6dfu6e6._ۣ۟۟ۡۡ;

    }

    public static int _ۣۧۧۧ(Object o) {
        // Throws NullPointerException when o is null.
        return o.hashCode();

    }
}
