// Stand-in for the Huawei IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String productId;
    private final long originalMicroPrice;
    private final String currency;

    public ProductInfo(String productId, long originalMicroPrice, String currency) {
        this.productId = productId;
        this.originalMicroPrice = originalMicroPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public long getOriginalMicroPrice() {
        return originalMicroPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
