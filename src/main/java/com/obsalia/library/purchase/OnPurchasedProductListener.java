/*
 * Result of an owned-purchases query. In PurchaseManager, purchases is null whenever success is
 * false.
 */
package com.obsalia.library.purchase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface OnPurchasedProductListener {
    void onComplete(boolean success, BillingResult billingResult, List<Purchase> purchases);
}
