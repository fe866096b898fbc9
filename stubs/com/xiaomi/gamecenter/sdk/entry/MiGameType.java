// Stand-in for the Xiaomi game-center SDK's game type (not served by any registry).
package com.xiaomi.gamecenter.sdk.entry;

public enum MiGameType {
    offline, online
}
