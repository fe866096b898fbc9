// Stand-in for the Xiaomi game-center SDK's screen orientation (not served by any registry).
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
    horizontal, vertical
}
