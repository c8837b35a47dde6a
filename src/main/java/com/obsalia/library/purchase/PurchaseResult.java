/*
 * Result of one purchase attempt. It carries the sku, the purchase on success, and a retry flag
 * set when the result did not come from a fresh flow. toString encodes all of it as a
 * "§"-separated string.
 */
package com.obsalia.library.purchase;

import com.android.billingclient.api.Purchase;
import com.obsalia.library.util.Result;

public class PurchaseResult extends Result {
    private String sku;
    private Purchase purchase;
    private boolean retry;
    
    /**
     * Failure form. purchase stays null here, so getPurchaseToken returns null.
     */
    public PurchaseResult(boolean success, int code, String message, String sku, boolean retry) {
        super(success, code, message);
        this.sku = sku;
        this.retry = retry;
    }

    /**
     * Success form. The sku comes from the purchase's first sku, and the code is always 0.
     */
    public PurchaseResult(Purchase purchase, boolean retry) {
        super(true, 0, "Product purchased successfully.");
        this.sku = purchase.getSkus().get(0);
        this.purchase = purchase;
        this.retry = retry;
    }
    
    public String getPurchaseToken () {
        if (purchase != null) {
            return purchase.getPurchaseToken();
        }
        return null;
    }

    @Override
    public String toString() {
        // A failure encodes success, sku, code, message and retry; sku "gem", code 1, message "x",
        // retry false gives "0§gem§1§x§0". A success encodes order ID, original JSON, retry and
        // token after the sku.
        StringBuilder result = new StringBuilder(100);
        result.append((success ? "1" : "0"));
        result.append("§");
        result.append(sku);
        if (!success) {
            result.append("§");
            result.append(code);
            result.append("§");
            result.append(message);
            result.append("§");
            result.append(retry ? "1" : "0");
        } else {
            result.append("§");
            result.append(purchase.getOrderId());
            result.append("§");
            result.append(purchase.getOriginalJson());
            result.append("§");
            result.append(retry ? "1" : "0");
            result.append("§");
            result.append(purchase.getPurchaseToken());
        }
        return result.toString();
    }
}
