/*
 * Static helpers that build strings and ints. One turns a slice of a short array into a String by
 * XOR-ing each element with a key. Another parses a two-characters-per-byte string and XORs the
 * bytes with a digit string made on each call. Two small int helpers return a constant XOR-ed with
 * another class's static field, or an object's hash code. The methods share no state.
 */
package com.xiaomi.gamecenter.sdk.gam;

import com.xiaomi.gamecenter.sdk._u6e3u6e0u6dfu6e6;

import java.io.ByteArrayOutputStream;

public class _u6dfu6dfu6e6u6e3u6e8
{
    public static int _ۣ۟ۧ۠ۤ = -260;

    public _u6dfu6dfu6e6u6e3u6e8()
    {
    }

    /**
     * Builds a string of k chars from shorts[i] to shorts[i+k-1], each XOR-ed with l. For example,
     * shorts {0x4F, 0x6E} with i=0, k=2, l=7 gives 0x48, 0x69, which is "Hi". It throws when i+k
     * passes the array end.
     */
    public static String _۟ۢۡۡۡ(short shorts[], int i, int k, int l)
    {
        char chars[] = new char[k];
        for(int i1 = 0; i1 < k; i1++)
            chars[i1] = (char)(shorts[i + i1] ^ l);

        return new String(chars);
    }

    public static int _۟۠ۨۡۧ() {
        // The field is read on every call, so the result follows its current value.
        return -550 ^ _u6e3u6e0u6dfu6e6._۟ۤۦۦۨ;

    }

    public static int _ۣ۟ۤ۠ۧ(Object o) {
        return o.hashCode();

    }

    public static String _ۧۦۥۣ(String b)
    {
        int i = 0;
        String s = "";
        String s1 = "";
        StringBuffer stringbuffer;
        // After 15 passes, s holds the characters 0 through e. s1 holds one digit per pass from
        // Math.random() XOR j, so it differs between calls.
        for(int j = 0; j < 15; j++) {
            stringbuffer = new StringBuffer();
            s = stringbuffer.append(s).append(Integer.toHexString(j)).toString();
            stringbuffer = new StringBuffer();
            s1 = stringbuffer.append(s1).append((int)(Math.random() * 10D) ^ j).toString();
        }

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(b.length() / 2);
        for(int k = 0; k < b.length(); k += 2) {
            // Each byte is the first character's index in s shifted into the high nibble, OR-ed
            // with the second character's index. For example, "3a" gives 3<<4|10 = 58.
            bytearrayoutputstream.write(s.indexOf(b.charAt(k)) << 4 | s.indexOf(b.charAt(k + 1)));
        }

        byte bytes[] = bytearrayoutputstream.toByteArray();
        String s2 = "a";
        while (s2.length() > 0) {
            s2 = "";
            if ("".length() == 0) {
                s2 = "a";
            }
        }
        int l = s2.length();
        int i1 = s1.length();
        for(int j1 = 0; j1 < l; j1++) {
            bytes[j1] ^= s1.charAt(j1 % i1);
        }

        for(; i < bytes.length; i = "".length() + 1) {
        }
        return new String(bytes);
    }
}
