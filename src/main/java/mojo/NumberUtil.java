/*
 * Parses and formats numbers against TextBuffer. parseLong reads an optional sign and decimal
 * digits. appendInt and appendLong find the number of digits from a power-of-ten table, then peel
 * digits off from the top. appendHex builds hexadecimal digits in the buffer's spare capacity. The
 * power tables are filled by static initializers when the class is initialized.
 */
package mojo;

public final class NumberUtil {
    public static final char[] DIGITS;

    static {
        DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
    }

    public static final int[] POWERS_OF_TEN;

    static {
        // Holds 10^0 through 10^9, all of which fit in an int.
        POWERS_OF_TEN = new int[10];
        int n = 1;
        for (int i = 0; i < POWERS_OF_TEN.length; ++i) {
            POWERS_OF_TEN[i] = n;
            n *= 10;
        }
    }

    /**
     * Throws NumberFormatException on empty input, a lone sign or any character that is not a
     * decimal digit; letters map to values of 10 and up, so the single range check rejects them.
     * Example: "-12" accumulates 0, -1, -12 and is returned unchanged.
     */
    public static long parseLong(String str) {

        int length = str.length();
        if (length == 0) {
            throw new NumberFormatException();
        }

        char c = str.charAt(0);

        boolean neg = c == '-';

        int i = 0;
        if (c == '-' || c == '+') {
            if (length == 1) {
                throw new NumberFormatException();
            }
            i = 1;
            c = str.charAt(1);
        }

        if (i >= length) {
            throw new NumberFormatException();
        }

        int d;

        // Accumulated as a negative value so that Long.MIN_VALUE can be parsed.
        long result = 0;
        for (;;) {
            if (c <= '9') {
                d = c - '0';
            } else if (c <= 'Z' && c >= 'A') {
                d = c - 'A' + 10;
            } else if (c <= 'z' && c >= 'a') {
                d = c - 'a' + 10;
            } else {
                d = -1;
            }

            if (d < 0 || d >= 10) {
                throw new NumberFormatException();
            }

            long newResult = result * 10 - d;

            // Below Long.MIN_VALUE / 10 the multiplication wraps; a result above the previous one
            // means subtracting the digit wrapped past Long.MIN_VALUE.
            if (result < Long.MIN_VALUE / 10 || newResult > result) {
                throw new NumberFormatException();
            }

            result = newResult;
            if (++i >= length)
                break;
            c = str.charAt(i);
        }

        // Long.MIN_VALUE has no positive counterpart, so it is accepted only after a '-'.
        if (result == Long.MIN_VALUE && !neg) {
            throw new NumberFormatException();
        }

        return neg ? result : -result;
    }

    public static void appendInt(TextBuffer buf, int num) {
        if (num <= 0) {

            // Negating Integer.MIN_VALUE overflows back to itself, so it is written as a literal.
            if (num == Integer.MIN_VALUE) {

                buf.append("-2147483648");
                return;
            }

            if (num == 0) {
                buf.appendChar('0');
                return;
            }

            num = -num;
            buf.appendChar('-');
        }

        // pIndex ends as the digit count, which is the first index whose power exceeds num, capped
        // at 10. Example: 345 stops at 3 (1000), and the loop below divides by 100, 10 and 1 to
        // emit 3, 4 and 5.
        int pIndex = 1;
        for (; pIndex < 10; ++pIndex) {
            if (num < POWERS_OF_TEN[pIndex])
                break;
        }

        int pow, digit;
        for (; --pIndex >= 0;) {
            pow = POWERS_OF_TEN[pIndex];
            digit = num / pow;
            num -= digit * pow;
            buf.appendChar(DIGITS[digit]);
        }
    }

    // Writes the unsigned hex digits into the spare capacity, then appends them.
    static void appendHex(TextBuffer buf, int num, int digits) {
        // Digits are written backward from the end of a 32-char window past the current length, so
        // they come out most significant first. The shift is unsigned, so a negative value prints
        // as eight digits; 255 gives "ff".
        buf.ensureCapacity(buf.length + 32);
        final char[] c = buf.data;
        final int end = buf.length + 32;
        int i = end;

        do {
            c[--i] = DIGITS[num & 0xf];
            num >>>= 4;
        } while (num != 0);

        buf.append(c, i, end - i);
    }

    public static void appendLong(TextBuffer buf, long num) {
        if (num <= 0) {

            if (num == Long.MIN_VALUE) {

                buf.append("-9223372036854775808");
                return;
            }

            if (num == 0) {
                buf.appendChar('0');
                return;
            }

            num = -num;
            buf.appendChar('-');
        }

        // The cap is 19 because the table stops at 10^18; a 19-digit value leaves pIndex at 19 and
        // starts with 10^18.
        int pIndex = 1;
        for (; pIndex < 19; ++pIndex) {
            if (num < LONG_POWERS_OF_TEN[pIndex])
                break;
        }

        int digit;
        long pow;

        for (; --pIndex >= 0;) {
            pow = LONG_POWERS_OF_TEN[pIndex];
            digit = (int) (num / pow);
            num -= digit * pow;
            buf.appendChar(DIGITS[digit]);
        }
    }

    /**
     * Filled by the static block below during class initialization, before outside callers can
     * reach appendLong.
     */
    private static long[] LONG_POWERS_OF_TEN;

    static {

        LONG_POWERS_OF_TEN = new long[19];
        long n = 1;
        for (int i = 0; i < LONG_POWERS_OF_TEN.length; ++i) {
            LONG_POWERS_OF_TEN[i] = n;
            n *= 10;
        }
    }

}
