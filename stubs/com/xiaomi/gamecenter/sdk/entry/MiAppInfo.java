// Stand-in for the Xiaomi game-center SDK's app description (not served by any registry).
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
    public String appId, appKey;
    public MiGameType appType;
    public ScreenOrientation orientation;

    public void setAppId(String appId) { this.appId = appId; }
    public void setAppKey(String appKey) { this.appKey = appKey; }
    public void setAppType(MiGameType appType) { this.appType = appType; }
    public void setOrientation(ScreenOrientation orientation) { this.orientation = orientation; }
}
