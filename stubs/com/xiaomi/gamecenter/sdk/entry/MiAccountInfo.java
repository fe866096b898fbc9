// Stand-in for the Xiaomi game-center SDK's signed-in account (not served by any registry).
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
    public final String uid;

    public MiAccountInfo(String uid) { this.uid = uid; }
}
