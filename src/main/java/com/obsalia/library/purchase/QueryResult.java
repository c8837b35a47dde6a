/*
 * Result of a product-details query, holding the fetched SkuDetails on success and encoding them
 * as a "§"-separated string.
 */
package com.obsalia.library.purchase;

import com.android.billingclient.api.SkuDetails;
import com.obsalia.library.util.Result;

import java.util.List;

public class QueryResult extends Result {
    private List<SkuDetails> skuDetailsList;

    public QueryResult(boolean success, int code, String message) {
        super(success, code, message);
    }

    public QueryResult(List<SkuDetails> skuDetailsList) {
        this(true, 0, "Products fetched successfully.");
        this.skuDetailsList = skuDetailsList;
    }

    @Override
    public String toString() {
        // Failures use Result's own format.
        if (!success) {
            return super.toString();
        }

        StringBuilder result = new StringBuilder(100);
        result.append((success ? "1" : "0"));
        for (SkuDetails skuDetails : skuDetailsList) {
            result.append("§");
            result.append(skuDetails.getSku());
            result.append("§");
            // Micros are divided by one million as a float, so 1990000 becomes 1.99; sku "gem"
            // priced in USD yields "1§gem§1.99§USD".
            result.append((skuDetails.getPriceAmountMicros() / 1000000f));
            result.append("§");
            result.append(skuDetails.getPriceCurrencyCode());
        }
        return result.toString();
    }
}
