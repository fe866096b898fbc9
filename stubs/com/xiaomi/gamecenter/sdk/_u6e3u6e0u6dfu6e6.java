// Stand-in for a holder class of the Xiaomi game-center SDK: its static int only.
package com.xiaomi.gamecenter.sdk;

public class _u6e3u6e0u6dfu6e6 {
    public static int _۟ۤۦۦۨ = 0;
}
