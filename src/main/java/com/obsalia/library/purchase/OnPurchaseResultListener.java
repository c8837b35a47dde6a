/*
 * Gives the matching owned purchase, or null with success false when none matches.
 */
package com.obsalia.library.purchase;

import com.android.billingclient.api.Purchase;

public interface OnPurchaseResultListener {
    void onComplete(boolean success, Purchase purchase);
}
