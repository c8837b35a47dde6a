/*
 * Wraps the Amazon billing client behind IPurchaseManager and reports every outcome to a
 * PurchaseManagerListener through callbacks rather than return values. initialize builds the
 * client on the main thread and connects, and connect reports setup and sets initializeStatus.
 * purchase first checks for an owned purchase, then uses cached SKU details, fetching them through
 * query when missing. query's callback re-enters purchase while startQueryForSku is set. Launching
 * the flow records startPurchaseForSku, which onPurchasesUpdated uses to tell a purchase started
 * here from a later update.
 */
package com.obsalia.library.purchase.amazon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.billingclient.api.BillingClient;
import com.amazon.device.iap.billingclient.api.BillingClientStateListener;
import com.amazon.device.iap.billingclient.api.BillingFlowParams;
import com.amazon.device.iap.billingclient.api.BillingResult;
import com.amazon.device.iap.billingclient.api.ConsumeParams;
import com.amazon.device.iap.billingclient.api.ConsumeResponseListener;
import com.amazon.device.iap.billingclient.api.Purchase;
import com.amazon.device.iap.billingclient.api.PurchasesResponseListener;
import com.amazon.device.iap.billingclient.api.PurchasesUpdatedListener;
import com.amazon.device.iap.billingclient.api.SkuDetails;
import com.amazon.device.iap.billingclient.api.SkuDetailsParams;
import com.amazon.device.iap.billingclient.api.SkuDetailsResponseListener;
import com.obsalia.library.purchase.IPurchaseManager;
import com.obsalia.library.purchase.PurchaseManagerListener;
import com.obsalia.library.purchase.StorefrontResult;
import com.obsalia.library.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * The manager is registered as the client's own PurchasesUpdatedListener, so results of
 * launchBillingFlow come back through onPurchasesUpdated.
 */
public class AmazonPurchaseManager implements IPurchaseManager, PurchasesUpdatedListener {
    /**
     * Receives the purchased entry matching the requested SKU, or null when the store query fails,
     * returns null or has no match.
     */
    public interface CheckAlreadyPurchaseListener {
        void onAlreadyPurchaseQueried(Purchase purchase);
    }

    private PurchaseManagerListener listener;
    private BillingClient billingClient;
    /**
     * Set only while purchase waits on a details query for a SKU it has not cached; while
     * non-null, the query callback reports to onPurchase and retries purchase instead of reporting
     * to onQuery.
     */
    private String startQueryForSku;
    /**
     * Set just before the billing flow launches and cleared once a successful purchase list is
     * handled; null in onPurchasesUpdated marks the update as a retry.
     */
    private String startPurchaseForSku;
    /**
     * 0 until the connection callback runs, then 1 after successful setup and -1 after failed
     * setup or a disconnect.
     */
    public int initializeStatus;
    /**
     * Static, so all instances share one cache, and each constructor call replaces it with an
     * empty list, dropping details cached earlier.
     */
    private static List<SkuDetails> skuDetailsList;
    private Activity activity;
    /**
     * Holds this so the posted Runnable can register the manager as the billing listener.
     */
    private AmazonPurchaseManager amazonPurchaseManager;

    public AmazonPurchaseManager() {
        skuDetailsList = new ArrayList<>();
    }

    public void SetDelegate(PurchaseManagerListener delegate) {
        this.listener = delegate;
    }

    @Override
    public boolean consume(String token)
    {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();

        // The consume callback is empty and the method returns true at once, so true only means
        // the request was sent, not that the token was consumed.
        billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> { });
        return true;
    }

    @Override
    public void consumeAsync(String token) { }

    @Override
    public void getStorefrontCountry() {
        // Answers synchronously with an unsuccessful result, code 0 and an empty country string.
        listener.onStorefrontCountry(new StorefrontResult(false, 0, "Storefront country is not supported on Amazon.", ""));
    }

    @Override
    public void initialize(Activity activity, PurchaseManagerListener delegate) {
        listener = delegate;
        this.activity = activity;
        amazonPurchaseManager = this;

        // The client is built and connected later on the main looper, so billingClient stays null
        // until that runs; callers must wait for onInitialize before calling purchase, query,
        // consume or retryAll.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                billingClient = BillingClient.newBuilder(AmazonPurchaseManager.this.activity)
                        .enablePendingPurchases()
                        .setListener(amazonPurchaseManager)
                        .build();
                connect();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null startPurchaseForSku means no flow launched here is waiting, so the update is
        // reported as a retry.
        boolean isRetryCall = startPurchaseForSku == null;

        int code = billingResult.getResponseCode();
        Log.d("Billing", "on purchase: " + code);

        // 7: item already owned
        if (!isRetryCall && code == 7) {
            // Only for a flow started here: the owned purchase is fetched for that SKU and
            // reported as a fresh purchase; if none is found, code is still 7, so the branch below
            // reports failure with code 7.
            checkAlreadyPurchased(startPurchaseForSku, new CheckAlreadyPurchaseListener() {
                @Override
                public void onAlreadyPurchaseQueried(Purchase purchase) {
                    if (purchase != null) {
                        handlePurchase(purchase, isRetryCall);
                    } else {
                        if (code != 0) {
                            listener.onPurchase(new AmazonPurchaseResult(false, code, billingResult.getDebugMessage(), startPurchaseForSku, isRetryCall));
                        } else {
                            if (purchases != null && !purchases.isEmpty()) {
                                for (Purchase purc : purchases) {
                                    handlePurchase(purc, isRetryCall);
                                }
                                startPurchaseForSku = null;
                            } else {
                                listener.onPurchase(new AmazonPurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, isRetryCall));
                            }
                        }
                    }
                }
            });
        } else if (code != 0) {
            // Failures that arrive with no flow waiting still reach the listener, with a null SKU.
            listener.onPurchase(new AmazonPurchaseResult(false, code, billingResult.getDebugMessage(), startPurchaseForSku, isRetryCall));
        } else {
            // On success each purchase goes through handlePurchase, then the marker is cleared so
            // later updates count as retries.
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purc : purchases) {
                    handlePurchase(purc, isRetryCall);
                }
                startPurchaseForSku = null;
            } else {
                // A success code with no purchases is still reported as a failure with code 0, so
                // code 0 alone does not mean success.
                listener.onPurchase(new AmazonPurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, isRetryCall));
            }
        }
    }

    /**
     * Returns the first in-app purchase whose state is 1 and whose first SKU equals sku; SKUs
     * after the first are never compared.
     */
    private void checkAlreadyPurchased(String sku, AmazonPurchaseManager.CheckAlreadyPurchaseListener listener) {
        billingClient.queryPurchasesAsync("inapp",
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() != 0) {
                            listener.onAlreadyPurchaseQueried(null);
                            return;
                        }

                        if (purchases == null) {
                            listener.onAlreadyPurchaseQueried(null);
                            return;
                        }

                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == 1) {
                                String skuToCompare = purchase.getSkus().get(0);
                                if (skuToCompare.equals(sku)) {
                                    listener.onAlreadyPurchaseQueried(purchase);
                                    return;
                                }
                            }
                        }

                        listener.onAlreadyPurchaseQueried(null);
                    }
                }
        );
    }

    @Override
    public void purchase(final String sku) {
        if (!billingClient.isReady()) {
            listener.onPurchase(new AmazonPurchaseResult(false, 0, "BillingClient is not ready.", sku, false));
            return;
        }

        // An owned purchase is reported as a retried success and no new billing flow is started.
        checkAlreadyPurchased(sku, new CheckAlreadyPurchaseListener() {
            @Override
            public void onAlreadyPurchaseQueried(Purchase purchase) {
                if (purchase != null) {
                    handlePurchase(purchase, true);
                } else {
                    SkuDetails skuDetails = getSkuDetails(sku);

                    if (skuDetails == null) {
                        // If details are still missing after the lookup this method itself
                        // requested, it reports "Sku not found" instead of querying again, which
                        // ends the purchase-query loop.
                        if (startQueryForSku != null && startQueryForSku.equals(sku)) {
                            startQueryForSku = null;
                            listener.onPurchase(new AmazonPurchaseResult(false, 0, "Sku not found.", sku, false));
                        } else {
                            // For example purchase("gem") with an empty cache sets the marker to
                            // "gem" and queries ["gem"]; the query callback appends the details
                            // and calls purchase("gem") again, which now finds them and launches
                            // the flow.
                            startQueryForSku = sku;

                            List<String> skuList = new ArrayList<>();
                            skuList.add(sku);
                            query(skuList);
                        }
                    } else {
                        Log.d("Billing", "on sku details: " + skuDetails);
                        startQueryForSku = null;
                        startPurchaseForSku = sku;

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();

                        // The outcome arrives later in onPurchasesUpdated, not here.
                        billingClient.launchBillingFlow(activity, billingFlowParams);
                    }
                }
            }
        });
    }

    @Override
    public void query(List<String> skuList) {
        if (!billingClient.isReady()) {
            listener.onQuery(new AmazonQueryResult(false, 0, "BillingClient is not ready."));
            return;
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType("inapp")
                .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                int code = billingResult.getResponseCode();
                Log.d("Billing", "on query: " + code);

                // A query started by purchase appends to the cache and reports to onPurchase; an
                // ordinary query replaces the cache and reports to onQuery.
                if (startQueryForSku != null) {
                    if (code != 0) {
                        listener.onPurchase(new AmazonPurchaseResult(false, code, billingResult.getDebugMessage(), startQueryForSku, false));
                    } else {
                        if (skuDetails != null && !skuDetails.isEmpty()) {
                            skuDetailsList.addAll(skuDetails);
                            purchase(startQueryForSku);
                        } else {
                            listener.onPurchase(new AmazonPurchaseResult(false, 0, "Sku not found.", startQueryForSku, false));
                        }
                    }
                    // Cleared whatever the outcome, after any nested purchase call has returned.
                    startQueryForSku = null;
                } else {
                    if (code != 0) {
                        listener.onQuery(new AmazonQueryResult(false, code, billingResult.getDebugMessage()));
                    } else {
                        if (skuDetails != null && !skuDetails.isEmpty()) {
                            // The cache is replaced only on a non-empty success, so a failed or
                            // empty response leaves earlier details in place.
                            skuDetailsList.clear();
                            skuDetailsList.addAll(skuDetails);
                            listener.onQuery(new AmazonQueryResult(skuDetailsList));
                        } else {
                            listener.onQuery(new AmazonQueryResult(false, 0, "Inventory is null or empty."));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void retryAllAsync() {}

    @Override
    public int retryAll() {
        // Every in-app purchase the store returns is reported again as a retry; an error code or a
        // null list ends the query silently.
        billingClient.queryPurchasesAsync("inapp",
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() != 0) {
                            return;
                        }

                        if (purchases == null) {
                            return;
                        }

                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase, true);
                        }
                    }
                }
        );

        // Returns 0 before the asynchronous query has any result.
        return 0;
    }

    /**
     * Builds and connects on the calling thread and sets no listener, so setup results are dropped
     * unless SetDelegate ran earlier.
     */
    public void initialize(Activity activity) {
        this.activity = activity;
        amazonPurchaseManager = this;

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(amazonPurchaseManager)
                .build();
        connect();
    }

    private void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // The null checks are needed because the overload without a delegate may connect
                // before any listener is set.
                if (listener != null) {
                    listener.onInitialize(new Result(false, 0, "BillingClient disconnected."));
                }
                initializeStatus = -1;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int code = billingResult.getResponseCode();

                if (code == 0) {
                    if (listener != null) {
                        listener.onInitialize(new Result(true, 0, "BillingClient initialized successfully."));
                    }
                    initializeStatus = 1;
                } else {
                    if (listener != null) {
                        listener.onInitialize(new Result(false, code, billingResult.getDebugMessage()));
                    }
                    initializeStatus = -1;
                }
            }
        });
    }

    private SkuDetails getSkuDetails(String sku) {
        // Linear search by SKU; the first match wins, and duplicates can exist because queries
        // started by purchase append without clearing.
        for (SkuDetails skuDetail : skuDetailsList) {
            if (skuDetail.getSku().equals(sku)) {
                return skuDetail;
            }
        }
        return null;
    }

    private void handlePurchase(Purchase purchase, boolean isRetry) {
        Log.d("Billing", "handle purchase: " + purchase.getOriginalJson());
        int purchaseState = purchase.getPurchaseState();

        // State 1 counts as purchased, the same value checkAlreadyPurchased filters on; any other
        // state is reported as a failure with the state as its code and the first SKU.
        if (purchaseState == 1) {
            listener.onPurchase(new AmazonPurchaseResult(purchase, isRetry));
        } else {
            listener.onPurchase(new AmazonPurchaseResult(false, purchaseState, "Purchase is pending or in an unknown state.", purchase.getSkus().get(0), isRetry));
        }
    }
}
