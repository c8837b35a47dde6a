// Stand-in for the Huawei IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
    private final String consumePurchaseData;

    public ConsumeOwnedPurchaseResult(String consumePurchaseData) {
        this.consumePurchaseData = consumePurchaseData;
    }

    public String getConsumePurchaseData() {
        return consumePurchaseData;
    }
}
