// Stand-in for the Samsung IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

/**
 * The store answers each request at once: no products, nothing owned, no payment, no consume.
 */
public class IapHelper {
    /** The code of every refusal here. */
    public static final int NOT_AVAILABLE = -1;

    protected static IapHelper instance;

    public static IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        Log.d("IapHelper", "Operation mode " + mode);
    }

    public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        listener.onGetProducts(new ErrorVo(0, ""), new ArrayList<>());
    }

    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        listener.onGetOwnedProducts(new ErrorVo(0, ""), new ArrayList<>());
    }

    public void startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        listener.onPayment(new ErrorVo(NOT_AVAILABLE, "No item " + itemId), null);
    }

    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        listener.onConsumePurchasedItems(new ErrorVo(NOT_AVAILABLE, "Nothing owned for " + purchaseIds), null);
    }
}
