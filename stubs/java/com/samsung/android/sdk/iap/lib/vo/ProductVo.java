// Stand-in for the Samsung IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {
    private final String itemId;
    private final double itemPrice;
    private final String currencyCode;

    public ProductVo(String itemId, double itemPrice, String currencyCode) {
        this.itemId = itemId;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
    }

    public String getItemId() {
        return itemId;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
