/*
 * Contract for an in-app billing wrapper: initialize first, then purchase, query, consume or
 * retry, with outcomes delivered to the listener.
 */
package com.obsalia.library.purchase;

import android.app.Activity;

import java.util.List;

public interface IPurchaseManager {
    void initialize(Activity activity, PurchaseManagerListener listener);
    void purchase(String sku);
    void query(List<String> skuList);
    void consumeAsync(String orderId);
    boolean consume(String orderId);
    void retryAllAsync();
    int retryAll();
}
