/*
 * Implements the shared purchase-manager contract on HMS in-app purchases and reports every
 * outcome through a PurchaseManagerListener rather than through return values. initialize must run
 * first: it stores the Activity and the listener, creates the IapClient every other method uses,
 * and reports readiness through onInitialize. A purchase flows from purchase, through query when
 * the product's details are not cached yet, then createPurchaseIntent and the payment screen, to
 * onPurchasesUpdated. The host must call onPurchasesUpdated with the parsed result.
 * startPurchaseForSku and fetchSkuToPurchase carry the product id between these asynchronous
 * steps, and retryAll replays owned, purchased items through the same handlePurchase path.
 */
package com.obsalia.library.purchase.huawei;

import android.app.Activity;
import android.util.Log;

import com.obsalia.library.purchase.IPurchaseManager;
import com.obsalia.library.purchase.PurchaseManagerListener;
import com.obsalia.library.purchase.PurchaseResult;
import com.obsalia.library.util.Result;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class HuaweiPurchaseManager implements IPurchaseManager {
    /**
     * Cache of product details that purchase consults through getSkuDetails. It is static, so
     * every instance reads and replaces the same list, and each constructor resets it. After a
     * plain query it holds an unmodifiable list.
     */
    private static List<ProductInfo> productInfoList;
    private PurchaseManagerListener listener;
    private Activity activity;
    /**
     * Product id whose payment screen was launched. While it is null, any incoming result is
     * flagged as a retry.
     */
    private String startPurchaseForSku;
    /**
     * Product id waiting for its details before purchase can go on. When it is set, query's
     * success callback re-enters purchase with it.
     */
    private String fetchSkuToPurchase;
    public IapClient billingClient;

    public HuaweiPurchaseManager() {
        productInfoList = new ArrayList<>();
    }

    /**
     * Wraps raw purchase JSON and its signature into a PurchaseResultInfo with return code 0, so
     * handlePurchase reports it as a success.
     */
    private PurchaseResultInfo createPurchaseResultInfo(String data, String signature) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        info.setInAppPurchaseData(data);
        info.setInAppDataSignature(signature);
        info.setReturnCode(0);
        return info;
    }

    /**
     * Linear search of the cached list by product id. It returns null when the id is absent, and
     * purchase takes that as the cue to query first.
     */
    private ProductInfo getSkuDetails(String sku) {
        for (ProductInfo productInfo : productInfoList) {
            if (productInfo.getProductId().equals(sku))
                return productInfo;
        }
        return null;
    }

    /**
     * Reports one purchase to the listener. When sku is null it is read from the purchase JSON; if
     * that JSON fails to parse, the result carries a null sku. Return code 0 yields a successful
     * result holding the PurchaseResultInfo. Any other code yields a failed result with that code,
     * for example 60051 passed on from onPurchasesUpdated.
     */
    private void handlePurchase(PurchaseResultInfo purchase, boolean isRetryPurchase, String sku) {
        if (sku == null) {
            try {
                InAppPurchaseData data = new InAppPurchaseData(purchase.getInAppPurchaseData());
                sku = data.getProductId();
            } catch (JSONException e) {
                Log.d(getClass().getName(), "handlePurchase -> getInAppPurchaseData failed: " + e.getMessage());
            }
        }
        String skuModified = sku;
        int returnCode = purchase.getReturnCode();
        if (returnCode == 0) {
            listener.onPurchase(new HuaweiPurchaseResult(purchase, skuModified, isRetryPurchase));
            return;
        }
        listener.onPurchase(new HuaweiPurchaseResult(false, returnCode, "Purchase is pending or in an unknown state.", skuModified, isRetryPurchase));
    }

    @Override
    public boolean consume(String purchaseToken) {
        HuaweiPurchaseHelper.consume(billingClient, purchaseToken, new IapApiCallback<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                Log.d(getClass().getName(), "Consume successful: " + result.getConsumePurchaseData());
            }

            @Override
            public void onFail(Exception e) {
                Log.d(getClass().getName(), "Consume failed: " + e.getMessage());
            }
        });
        return true;
    }

    @Override
    public void consumeAsync(String purchaseToken) {

    }

    @Override
    public void initialize(Activity activity, PurchaseManagerListener listener) {
        this.listener = listener;
        this.activity = activity;
        this.billingClient = Iap.getIapClient(activity);
        HuaweiPurchaseHelper.isEnvReady(this.billingClient, new IapApiCallback<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                HuaweiPurchaseManager.this.listener.onInitialize(new Result(true, 0, "BillingClient initialized successfully."));
            }

            @Override
            public void onFail(Exception e) {
                // Only codes 60050 and 60054 are acted on, and any other IapApiException code
                // leaves onInitialize uncalled. For 60050 the status's resolution is launched
                // under request code 2001, and onInitialize is not called on that path either.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = status.getStatusCode();
                    // 60050: user not signed in, 60054: country/region not supported
                    if (returnCode == 60050) {
                        HuaweiPurchaseHelper.startResolutionForResult(HuaweiPurchaseManager.this.activity, status, 2001);
                    } else if (returnCode == 60054) {
                        HuaweiPurchaseManager.this.listener.onInitialize(new Result(false, returnCode, "BillingClient initialize failed: The current country/region does not support HUAWEI IAP. "));
                    }
                } else {
                    HuaweiPurchaseManager.this.listener.onInitialize(new Result(false, -1, "BillingClient initialize failed: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * Handles the outcome of the payment screen. isRetryPurchase starts as true whenever no
     * purchase is currently recorded in startPurchaseForSku.
     */
    public void onPurchasesUpdated(PurchaseResultInfo purchase) {
        boolean isRetryPurchase = startPurchaseForSku == null;
        int returnCode = purchase.getReturnCode();
        // 60051: product already owned
        if (returnCode == 60051) {
            // An already-owned product is not returned as an error here. It continues to
            // handlePurchase flagged as a retry, where its nonzero code still produces a failed
            // result carrying 60051.
            isRetryPurchase = true;
        } else if (returnCode != 0) {
            listener.onPurchase(new PurchaseResult(false, returnCode, purchase.getErrMsg(), startPurchaseForSku, isRetryPurchase));
            return;
        }

        if (purchase.getInAppPurchaseData() == null) {
            listener.onPurchase(new PurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, isRetryPurchase));
            return;
        }

        handlePurchase(purchase, isRetryPurchase, startPurchaseForSku);
        // Cleared only after a handled purchase. The two early returns above leave it set, so a
        // later result is still attributed to the same sku.
        startPurchaseForSku = null;
    }

    @Override
    public void purchase(final String sku) {
        if (getSkuDetails(sku) == null) {
            fetchSkuToPurchase = sku;
            List<String> productIds = new ArrayList<>();
            productIds.add(sku);
            query(productIds);
            Log.d(getClass().getName(), "Purchase not started: sku details is null for " + sku);
            return;
        }

        HuaweiPurchaseHelper.createPurchaseIntent(billingClient, sku, 0, new IapApiCallback<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                if (result == null) {
                    Log.d(getClass().getName(), "Purchase result is null");
                    return;
                }
                Status status = result.getStatus();
                if (status == null) {
                    Log.d(getClass().getName(), "Purchase result status is null");
                    return;
                }
                // Recorded only once the intent has been obtained, so that onPurchasesUpdated can
                // attribute the result to this sku.
                startPurchaseForSku = sku;
                Log.d(getClass().getName(), "Purchase started for productId: " + sku);
                HuaweiPurchaseHelper.startResolutionForResult(activity, status, 4002);
            }

            @Override
            public void onFail(Exception e) {
                Log.d(getClass().getName(), "Purchase failed: " + e.getMessage());
            }
        });
    }

    @Override
    public void query(List<String> productIds) {
        HuaweiPurchaseHelper.obtainProductInfo(billingClient, productIds, 0, new IapApiCallback<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> productInfoList = result.getProductInfoList();
                if (productInfoList == null || productInfoList.isEmpty()) {
                    listener.onQuery(new HuaweiQueryResult(false, 0, "Inventory is null or empty."));
                    Log.d(getClass().getName(), "Inventory is null or empty.");
                    return;
                }

                Log.d(getClass().getName(), "Product count: " + productInfoList.size());
                // When a purchase is waiting, the results are appended to the cache instead of
                // replacing it, and no onQuery is sent. If the list came back null or empty,
                // fetchSkuToPurchase stays set.
                if (fetchSkuToPurchase != null) {
                    // The cache is copied first because it may be the unmodifiable list stored by
                    // a plain query, where addAll would throw.
                    HuaweiPurchaseManager.productInfoList = new ArrayList<>(HuaweiPurchaseManager.productInfoList);
                    HuaweiPurchaseManager.productInfoList.addAll(productInfoList);
                    purchase(fetchSkuToPurchase);
                    Log.d(getClass().getName(), "fetchSkuToPurchase: " + fetchSkuToPurchase);
                    fetchSkuToPurchase = null;
                    return;
                }

                // A plain query replaces the whole cache with a read-only view of the returned
                // list.
                HuaweiPurchaseManager.productInfoList = Collections.unmodifiableList(productInfoList);
                HuaweiQueryResult result1 = new HuaweiQueryResult(HuaweiPurchaseManager.productInfoList);
                listener.onQuery(result1);
                Log.d(getClass().getName(), "Products: " + result1.toString());
            }

            @Override
            public void onFail(Exception e) {
                Log.d(getClass().getName(), "Query failed: " + e.getMessage());
            }
        });
    }

    @Override
    public int retryAll() {
        HuaweiPurchaseHelper.obtainOwnedPurchases(billingClient, new IapApiCallback<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
                if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                    for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
                        String inAppDataStr = ownedPurchasesResult.getInAppPurchaseDataList().get(i);
                        // Signatures are read at the same index as the data, so the two lists are
                        // taken to be parallel.
                        String inAppSignature = ownedPurchasesResult.getInAppSignature().get(i);
                        try {
                            InAppPurchaseData inApp = new InAppPurchaseData(inAppDataStr);
                            // Purchase state 0: purchased
                            if (inApp.getPurchaseState() == 0) {
                                // Items in any other state are skipped. Each purchased item is
                                // reported as a retry under its own product id.
                                handlePurchase(createPurchaseResultInfo(inAppDataStr, inAppSignature), true, inApp.getProductId());
                            }
                        } catch (JSONException e) {
                            Log.d(getClass().getName(), "retryAll -> getInAppPurchaseData failed: " + e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                Log.d(getClass().getName(), "retryAll -> obtainOwnedPurchases failed: " + e.getMessage());
            }
        });
        return 0;
    }

    @Override
    public void retryAllAsync() {

    }
}
