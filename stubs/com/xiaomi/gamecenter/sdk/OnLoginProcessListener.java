// Stand-in for the Xiaomi game-center SDK's sign-in callback (not served by any registry).
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {
    void finishLoginProcess(int result, MiAccountInfo accountInfo);
}
