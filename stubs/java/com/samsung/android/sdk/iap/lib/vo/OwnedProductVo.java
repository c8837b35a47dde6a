// Stand-in for the Samsung IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * An owned item, kept as the purchase JSON that a PurchaseVo is made from.
 */
public class OwnedProductVo extends PurchaseVo {
    private final String jsonString;

    public OwnedProductVo(String jsonString) {
        super(jsonString);
        this.jsonString = jsonString;
    }

    public String getJsonString() {
        return jsonString;
    }
}
