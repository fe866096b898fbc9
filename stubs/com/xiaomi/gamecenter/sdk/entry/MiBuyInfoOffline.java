// Stand-in for the Xiaomi game-center SDK's offline purchase order (not served by any registry).
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOffline {
    public String cpOrderId, productCode;
    public int count;

    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }
    public void setProductCode(String productCode) { this.productCode = productCode; }
    public void setCount(int count) { this.count = count; }
}
