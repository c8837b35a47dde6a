/*
 * Runs in-app purchases through the Samsung IAP helper and reports results to a
 * PurchaseManagerListener. A purchase whose product details are not yet cached first queries them,
 * and onGetProducts resumes the purchase. It then reads the owned-item list, and
 * onGetOwnedProducts starts payment only if the item is not already owned. onPayment reports the
 * outcome. The fields fetchSkuToPurchase and startPurchaseForSku carry the pending SKU between
 * these asynchronous callbacks. initialize must run first because every SDK call goes through
 * iapHelper.
 */
package com.obsalia.library.purchase.samsung;

import android.app.Activity;
import android.util.Log;

import com.obsalia.library.purchase.IPurchaseManager;
import com.obsalia.library.purchase.PurchaseManagerListener;
import com.obsalia.library.purchase.PurchaseResult;
import com.obsalia.library.purchase.huawei.HuaweiQueryResult;
import com.obsalia.library.util.Result;
import com.samsung.android.sdk.iap.lib.activity.AccountActivity;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SamsungPurchaseManager implements IPurchaseManager, OnGetProductsDetailsListener, OnPaymentListener, OnGetOwnedListListener, OnConsumePurchasedItemsListener {

    private IapHelper iapHelper;
    /**
     * The log tag is the simple name of the SDK's AccountActivity class, not of this class.
     */
    private static final String TAG = AccountActivity.class.getSimpleName();
    private PurchaseManagerListener listener;
    /**
     * SKU whose details are being fetched so that onGetProducts can restart purchase for it; it is
     * cleared once that restart happens.
     */
    private String fetchSkuToPurchase;
    /**
     * SKU of the purchase in flight between getOwnedList and onPayment; null means no purchase is
     * pending, which onPayment treats as a cached or restored result.
     */
    private String startPurchaseForSku;
    /**
     * Static, so cached product details are shared by every instance; they are always stored as an
     * unmodifiable list.
     */
    private static List<ProductVo> productInfoList;

    /**
     * Linear search of the cached details by item id; returns null when nothing is cached or the
     * SKU is unknown, which makes purchase query the details first.
     */
    private ProductVo getSkuDetails(String sku) {
        if (productInfoList == null)
            return null;

        for (ProductVo product : productInfoList) {
            if (product.getItemId().equals(sku))
                return product;
        }

        return null;
    }

    private void handlePurchase(PurchaseVo purchase, boolean fromCache) {
        // A non-empty purchase id counts as success, keyed by the purchase's own item id;
        // otherwise the failure is attributed to the pending SKU.
        if (purchase.getPurchaseId() != null && !purchase.getPurchaseId().isEmpty()) {
            listener.onPurchase(new SamsungPurchaseResult(purchase, purchase.getItemId(), fromCache));
        } else {
            listener.onPurchase(new SamsungPurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, fromCache));
        }
    }

    @Override
    public boolean consume(String purchaseToken) {
        // Asynchronous: the result only reaches onConsumePurchasedItems, which logs it, so the
        // true returned here does not reflect the outcome.
        iapHelper.consumePurchasedItems(purchaseToken, this);

        return true;
    }

    @Override
    public void consumeAsync(String purchaseToken) {

    }

    @Override
    public void initialize(Activity activity, PurchaseManagerListener listener) {
        this.listener = listener;
        iapHelper = IapHelper.getInstance(activity);
        // The listener's isDev flag picks test or production mode, so the listener must be
        // non-null.
        iapHelper.setOperationMode(this.listener.isDev() ? HelperDefine.OperationMode.OPERATION_MODE_TEST : HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        this.listener.onInitialize(new Result(true, 0, "BillingClient initialized successfully."));
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeVoList) {
        // A null errorVo is ignored, and so is any consume result without one.
        if (errorVo != null) {
            if (errorVo.getErrorCode() == 0) {
                if (consumeVoList != null) {
                    for (int i = 0; i < consumeVoList.size(); i++) {
                        ConsumeVo consumeVo = consumeVoList.get(i);
                        Log.d(TAG, "Consume successful: " + consumeVo.getPurchaseId());
                    }
                }
            } else {
                Log.d(TAG, "Consume failed: " + errorVo.getErrorString());
            }
        }
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedList) {
        boolean startPurchaseForSkuCached = false;
        if (errorVo != null) {
            if (errorVo.getErrorCode() == 0) {
                // Response Owned Item List
                if (ownedList != null) {
                    for (int i = 0; i < ownedList.size(); i++) {
                        OwnedProductVo ownedProduct = ownedList.get(i);

                        // A requested SKU found among owned items suppresses the payment below,
                        // because the owned copy is reported instead.
                        if (ownedProduct.getItemId().equals(startPurchaseForSku)) {
                            startPurchaseForSkuCached = true;
                        }

                        // Each owned item is rebuilt from its JSON as a PurchaseVo so that it goes
                        // through the same handlePurchase path, flagged as coming from cache.
                        PurchaseVo purchase = new PurchaseVo(ownedProduct.getJsonString());
                        handlePurchase(purchase, true);
                    }
                }
            } else {
                Log.d(TAG, "GetOwnedProducts failed: " + errorVo.getErrorString());
            }
        }

        // Start the payment unless the requested item is already owned
        if (startPurchaseForSku != null && startPurchaseForSkuCached == false) {
            // The SKU is passed as both the item id and the pass-through parameter; onPayment
            // compares the two to match the callback to this request. This also runs when the
            // owned-list call failed or returned no errorVo, and it is skipped after retryAll
            // because no SKU is pending.
            iapHelper.startPayment(startPurchaseForSku, startPurchaseForSku, this);
        }
    }

    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productsList) {
        if (errorVo != null) {
            if (errorVo.getErrorCode() == 0) {
                if (productsList != null && !productsList.isEmpty()) {
                    Log.d(TAG, "Product count: " + productsList.size());
                } else {
                    // An empty result is reported as a failed query and returns before the cache
                    // or the pending SKU is touched.
                    listener.onQuery(new HuaweiQueryResult(false, 0, "Inventory is null or empty."));
                    Log.d(TAG, "Inventory is null or empty.");
                    return;
                }

                // In the purchase-driven path, the new details are merged into the existing cache
                // rather than replacing it. The cache must be updated before purchase is called,
                // or getSkuDetails would still return null and trigger another query.
                if (fetchSkuToPurchase != null) {
                    List<ProductVo> products = new ArrayList<>();
                    if (productInfoList != null) {
                        products.addAll(productInfoList);
                    }
                    products.addAll(productsList);
                    productInfoList = Collections.unmodifiableList(products);

                    purchase(fetchSkuToPurchase);

                    Log.d(TAG, "fetchSkuToPurchase: " + fetchSkuToPurchase);
                    fetchSkuToPurchase = null;
                } else {
                    // In a plain query, the cache is replaced by exactly the returned products and
                    // the listener receives them.
                    productInfoList = Collections.unmodifiableList(productsList);

                    SamsungQueryResult result = new SamsungQueryResult(productsList);
                    listener.onQuery(result);

                    Log.d(TAG, "Products: " + result.toString());
                }
            } else {
                // A query with an error code is only logged, so the listener gets no onQuery call.
                Log.d(getClass().getName(), "Query failed: " + errorVo.getErrorString());
            }
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // With no pending SKU, the payment callback is marked as coming from cache.
        final boolean fromCache = startPurchaseForSku == null;

        if (errorVo != null) {
            int error = errorVo.getErrorCode();
            // -1003: item already purchased
            final boolean retry = fromCache || error == -1003;

            // Success needs code 0 or -1003, a purchase object, and an item id equal to the
            // pass-through value set in onGetOwnedProducts; for example, a request for sku "x"
            // succeeds only if the returned item id and pass-through are both "x".
            if ((error == 0 || error == -1003) && purchaseVo != null && purchaseVo.getItemId().equals(purchaseVo.getPassThroughParam())) {
                handlePurchase(purchaseVo, retry);
                // The pending SKU is cleared on every branch so the next purchase starts clean.
                startPurchaseForSku = null;
            } else {
                listener.onPurchase(new SamsungPurchaseResult(false, errorVo.getErrorCode(), errorVo.getErrorString(), startPurchaseForSku, retry));
                startPurchaseForSku = null;
            }
        } else {
            listener.onPurchase(new SamsungPurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, fromCache));
            startPurchaseForSku = null;
        }
    }

    @Override
    public void purchase(String sku) {
        // Called before initialize: the failure is reported at once, with no SDK call.
        if (iapHelper == null) {
            listener.onPurchase(new PurchaseResult(false, 0, "BillingClient is not ready.", sku, false));
        } else {
            // Details are unknown, so they are fetched first; onGetProducts calls back into this
            // method once they are cached.
            if (getSkuDetails(sku) == null) {
                fetchSkuToPurchase = sku;
                List<String> skus = new ArrayList<>();
                skus.add(sku);
                query(skus);
            } else {
                startPurchaseForSku = sku;
                // Details are known, so owned items of type "item" are checked before any payment;
                // see onGetOwnedProducts.
                iapHelper.getOwnedList("item", this);
            }
        }
    }

    @Override
    public void query(List<String> skus) {
        // The SKUs are joined with commas and the trailing comma is dropped, so ["a","b"] builds
        // "a,b," and sends "a,b". At least one SKU is expected for the trim.
        StringBuilder productBuilder = new StringBuilder();

        for (String sku : skus) {
            productBuilder.append(sku);
            productBuilder.append(",");
        }

        String products = productBuilder.substring(0, productBuilder.length() - 1);
        iapHelper.getProductsDetails(products, this);
    }

    @Override
    public int retryAll() {
        // Re-reads owned items; each one is reported through handlePurchase as coming from cache.
        // The method returns 0 before any callback arrives.
        iapHelper.getOwnedList("item", this);
        return 0;
    }

    @Override
    public void retryAllAsync() {

    }
}
