/*
 * Growable char buffer. Its data and length fields are package-visible, so NumberUtil can write
 * digits straight into the spare capacity. Every append grows the array through ensureCapacity and
 * then copies in. The buffer also formats numbers as padded hex or 16.16 fixed point, encodes its
 * chars as bytes, and appends a string with substitutions.
 */
package mojo;

public final class TextBuffer extends ComparableBase {
    char[] data;
    int length;

    public TextBuffer() {
        this(16);
    }

    public TextBuffer(int size) {
        data = new char[size];
    }

    public TextBuffer(String src) {
        length = src.length();
        // Starts with 16 spare chars beyond the copied string.
        data = new char[length + 16];
        src.getChars(0, length, data, 0);
    }

    @Override
    public final String toString() {
        return new String(data, 0, length);
    }

    final void ensureCapacity(int minCap) {
        if (minCap <= data.length)
            return;
        // Growth is at least double plus two, so a 16-char buffer that needs 17 becomes 34; only
        // the first length chars are copied.
        char[] tmp = new char[Math.max(minCap, data.length * 2 + 2)];
        Platform.copyChars(data, 0, tmp, 0, length);
        data = tmp;
    }

    /**
     * Growing length within the current capacity exposes whatever chars were left in the array;
     * slots from a new array are '\0'.
     */
    public final void setLength(int length) {
        ensureCapacity(length);
        this.length = length;
    }

    public final void clear() {
        length = 0;
    }

    public final int length() {
        return length;
    }

    public final TextBuffer append(char ch) {
        ensureCapacity(length + 1);
        data[length++] = ch;
        return this;
    }

    public final TextBuffer append(Object o) {
        String str = Platform.toStringSafe(o);
        return append(str, 0, str.length());
    }

    /**
     * endIndex is exclusive, as in String.getChars, so endIndex - offset chars are added.
     */
    public final TextBuffer append(String str, int offset, int endIndex) {
        ensureCapacity(length + endIndex - offset);
        str.getChars(offset, endIndex, data, length);
        length += endIndex - offset;
        return this;
    }

    public final TextBuffer append(char[] str, int offset, int count) {
        ensureCapacity(length + count);
        Platform.copyChars(str, offset, data, length, count);
        length += count;
        return this;
    }

    public final TextBuffer append(boolean b) {
        append(b ? "true" : "false");
        return this;
    }

    public final TextBuffer appendChar(char c) {
        ensureCapacity(length + 1);
        data[length++] = c;
        return this;
    }

    // Always writes four hex digits, left-padded with '0'.
    public final TextBuffer appendHexPadded(int num, char c, int digits) {
        // The digits are appended, then shifted right by the shortfall, and the gap is filled with
        // '0'. Example: 0xA appends "a" (delta 1, extra 3), giving "000a"; values needing more
        // than four digits are left unpadded.
        int oldLen = length;

        NumberUtil.appendHex(this, num, 4);

        int delta = length - oldLen;
        int extra = 4 - delta;
        if (extra <= 0)
            return this;

        ensureCapacity(length + extra);
        int start = length - delta;
        Platform.copyChars(data, start, data, start + extra, delta);
        length += extra;

        for (; extra > 0; --extra) {
            data[start++] = '0';
        }

        return this;
    }

    // Appends a 16.16 fixed-point number with up to three decimals.
    public final TextBuffer appendFixed(int num) {
        if (num < 0) {
            num = -num;
            appendChar('-');
        }

        NumberUtil.appendInt(this, num >> 16);

        int frac = 0xffff & num;
        if (frac > 0) {
            // The 16-bit fraction is scaled to thousandths and truncated: 0x8000 gives 500, and
            // 0x0010 gives 0, which prints no decimal point.
            frac = frac * NumberUtil.POWERS_OF_TEN[3] / 65536;
            if (frac > 0) {
                appendChar('.');

                char[] chars = NumberUtil.DIGITS;
                int[] powers = NumberUtil.POWERS_OF_TEN;

                // i becomes the digit count of frac, and the leading zeros pad it to three places:
                // frac 5 prints ".005" and frac 500 prints ".500", so 0x18000 gives "1.500".
                int i = 1;
                for (; i < 10; ++i) {
                    if (frac < powers[i])
                        break;
                }
                for (int j = i; j < 3; ++j) {
                    appendChar('0');
                }

                int pow, digit;

                for (; --i >= 0;) {
                    pow = powers[i];
                    digit = frac / pow;
                    frac -= digit * pow;
                    appendChar(chars[digit]);
                }
            }
        }

        return this;
    }

    public final TextBuffer appendObject(Object obj) {
        String string = Platform.toStringSafe(obj);
        append(string);
        return this;
    }

    public final byte[] toBytes() {
        char[] cs = data;
        int off = 0;
        int len = length;

        return encodeUtf8(cs, off, len);
    }

    // Encodes from the start of the array; '\0' is written as two bytes.
    public static byte[] encodeUtf8(char[] cs, int off, int len) {
        // The first pass counts the exact byte size, and the second fills it. Each char is encoded
        // on its own, so a surrogate pair becomes two three-byte sequences.
        int d = 0;

        int size = 0;
        for (int i = 0; i < len; ++i) {
            char c = cs[i];
            if (c > 0 && c <= 0x7F) {
                ++size;
            } else if (c == 0 || c >= 0x80 && c <= 0x7FF) {
                size += 2;
            } else {
                size += 3;
            }
        }

        byte[] bytes = new byte[size];
        for (int i = 0; i < len; ++i) {
            char c = cs[i];
            if (c > 0 && c <= 0x7F) {
                bytes[d++] = (byte) c;
            } else if (c == 0 || c >= 0x80 && c <= 0x7FF) {
                bytes[d++] = (byte) (0xC0 | c >> 6 & 0x1F);
                bytes[d++] = (byte) (0x80 | c & 0x3F);
            } else {
                bytes[d++] = (byte) (0xE0 | c >> 12 & 0x0F);
                bytes[d++] = (byte) (0x80 | c >> 6 & 0x3F);
                bytes[d++] = (byte) (0x80 | c & 0x3F);
            }
        }

        return bytes;
    }

    /**
     * Appends source with each non-overlapping match of target replaced, resuming the search after
     * each match. Example: "aaa" with target "aa" and replacement "X" appends "Xa".
     */
    public final void replace(String source, String target, String replacement) {
        int matchIndex = source.indexOf(target, 0);
        if (matchIndex == -1) {
            append(source);
            return;
        }

        int delta = target.length();
        // Room for the whole source is reserved up front; replacements longer than the target can
        // still trigger growth.
        ensureCapacity(length + source.length());

        int i;
        for (i = 0; matchIndex != -1; i = matchIndex + delta, matchIndex = source.indexOf(target, i)) {
            append(source, i, matchIndex);
            append(replacement);
        }

        int end = source.length();
        if (i < end) {
            append(source, i, end);
        }
    }
}
