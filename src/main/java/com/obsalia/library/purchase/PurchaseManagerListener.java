/*
 * Receives every outcome as a Result subclass. onInitialize also receives disconnect notices.
 */
package com.obsalia.library.purchase;

import com.obsalia.library.util.Result;

public interface PurchaseManagerListener {
    boolean isDev();
    void onPurchase(PurchaseResult purchaseResult);
    void onConsumeComplete(Result result);
    void onRetryComplete(Result result);
    void onQuery(QueryResult queryResult);
    void onInitialize(Result result);
}
