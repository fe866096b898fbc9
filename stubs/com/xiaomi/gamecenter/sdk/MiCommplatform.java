// Stand-in for the Xiaomi game-center SDK's platform (a sign-in and billing service: not rebuilt).
// Sign-in answers with a stand-in account; every payment answers unpaid, unless a test's own call
// to setPayResult says otherwise.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

public class MiCommplatform {
    /** The answer of the stand-in when nothing is paid. */
    public static final int UNPAID = -1;
    private static MiCommplatform instance;
    private static int payResult = UNPAID;
    public MiAppInfo appInfo;
    public MiBuyInfoOffline lastOrder;

    public static void Init(Activity activity, MiAppInfo appInfo) {
        getInstance().appInfo = appInfo;
    }

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    /** For tests only: the result that the next payments answer (0 is paid). */
    public static void setPayResult(int result) {
        payResult = result;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        // Calls back at once with 0; the SDK first shows its sign-in screen.
        listener.finishLoginProcess(0, new MiAccountInfo("stand-in"));
    }

    public void miUniPayOffline(Activity activity, MiBuyInfoOffline order, OnPayProcessListener listener) {
        lastOrder = order;
        // Answers at once; the SDK first shows its own payment screen.
        listener.finishPayProcess(payResult);
    }
}
