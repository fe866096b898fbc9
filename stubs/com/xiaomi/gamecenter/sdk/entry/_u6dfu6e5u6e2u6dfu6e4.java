// Stand-in for a holder class of the Xiaomi game-center SDK (not served by any registry).
// It keeps the static int the decoders read and the string method MainActivity calls; the
// method does not decode: it hands back the given values as they are.
package com.xiaomi.gamecenter.sdk.entry;

import java.util.Arrays;

public class _u6dfu6e5u6e2u6dfu6e4 {
    public static int _ۣۥۦۥ = 0;

    public static String _ۧ۟۠ۧ(short[] values, int offset, int count, int mask) {
        return Arrays.toString(Arrays.copyOfRange(values, offset, offset + count));
    }
}
