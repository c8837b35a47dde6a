/*
 * Wraps the Play Billing client for one-time in-app products and turns each billing callback into
 * a Result, PurchaseResult or QueryResult for the listener. A purchase runs as a chain of
 * asynchronous steps: reconnect if the client is not ready, look for an owned purchase of the sku,
 * fetch its SkuDetails if they are not cached, then launch the billing flow, whose outcome arrives
 * in onPurchasesUpdated. Three string fields record which sku is waiting at each step, so the
 * callbacks can resume purchase for it. The SkuDetails cache is static, so all instances share it,
 * and each construction resets it. initialize must run before anything else, since every method
 * uses the client it builds.
 */
package com.obsalia.library.purchase;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obsalia.library.util.Result;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager implements PurchasesUpdatedListener, IPurchaseManager {
    private BillingClient billingClient;
    private PurchaseManagerListener listener;
    private Activity activity;
    /**
     * Filled by query. getSkuDetails searches it before launching a flow. A plain query replaces
     * its contents, while a query made for a purchase only appends.
     */
    private static List<SkuDetails> skuDetailsList;
    /**
     * Set just before the billing flow launches. When it is null, onPurchasesUpdated treats an
     * incoming update as a retry.
     */
    private String startPurchaseForSku;
    /**
     * Sku whose details are being fetched for a purchase. While it is set, query's callback
     * reports to onPurchase instead of onQuery.
     */
    private String startQueryForSku;
    /**
     * Sku waiting for the connection. While it is set, connect's setup callback resumes purchase
     * instead of reporting onInitialize.
     */
    private String startConnectionForSku;

    public PurchaseManager() {
        skuDetailsList = new ArrayList<>();
    }

    @Override
    public void initialize(Activity activity, PurchaseManagerListener listener) {
        this.listener = listener;
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                                    .enablePendingPurchases()
                                    .setListener(this)
                                    .build();
        connect();
    }

    /**
     * The same state listener serves both initialize and a purchase that found the client not
     * ready.
     */
    private void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (startConnectionForSku != null) {
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        purchase(startConnectionForSku);
                    } else {
                        // A failed reconnect during a purchase is reported with code 0, not the
                        // billing response code.
                        listener.onPurchase(new PurchaseResult(false, 0, "BillingClient couldn't initialized for sku.", startConnectionForSku, false));
                    }
                } else {
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        listener.onInitialize(new Result(true, 0, "BillingClient initialized successfully."));
                    } else {
                        listener.onInitialize(new Result(false, responseCode, billingResult.getDebugMessage()));
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is always reported through onInitialize, even during a purchase,
                // and nothing here reconnects.
                listener.onInitialize(new Result(false, 0, "BillingClient disconnected."));
            }
        });
    }

    @Override
    public void purchase(String sku) {
        // The connection is retried once per purchase. For example, purchase("gem") while not
        // ready records "gem" and reconnects. Setup then calls purchase("gem") synchronously. If
        // the client is still not ready, the match here drops the pending sku and reports failure
        // rather than reconnecting again.
        if (!billingClient.isReady()) {
            if (startConnectionForSku != null && startConnectionForSku.equals(sku)) {
                startConnectionForSku = null;
                listener.onPurchase(new PurchaseResult(false, 0, "BillingClient is not ready.", sku, false));
            } else {
                startConnectionForSku = sku;
                connect();
            }
            return;
        }

        // Cleared once the client is ready, so a later not-ready call starts a new reconnect
        // instead of failing.
        startConnectionForSku = null;

        checkAlreadyPurchasedAsync(sku, new OnPurchaseResultListener() {
            @Override
            public void onComplete(boolean success, Purchase purchase) {
                // An owned, unconsumed purchase of this sku is delivered as a retry, and no new
                // flow is launched.
                if (purchase != null) {
                    handlePurchase(purchase, true);
                } else {
                    SkuDetails skuDetails = getSkuDetails(sku);
                    if (skuDetails == null) {
                        // The sku is reported as not found only while startQueryForSku still names
                        // it. Otherwise its details are queried, and query's callback calls
                        // purchase again.
                        if (startQueryForSku != null && startQueryForSku.equals(sku)) {
                            startQueryForSku = null;
                            listener.onPurchase(new PurchaseResult(false, 0, "Sku not found.", sku, false));
                        } else {
                            startQueryForSku = sku;
                            List<String> skuList = new ArrayList<>();
                            skuList.add(sku);
                            query(skuList);
                        }
                    } else {
                        startQueryForSku = null;
                        // Recorded for onPurchasesUpdated. The result of launchBillingFlow is not
                        // checked here; the outcome arrives through onPurchasesUpdated.
                        startPurchaseForSku = sku;
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final boolean retry = startPurchaseForSku == null;
        final int code = billingResult.getResponseCode();
        // For a flow this class launched, ITEM_ALREADY_OWNED triggers a lookup of the owned
        // purchase, which is delivered with retry false. If the lookup finds none, the original
        // error code is reported.
        if (!retry && code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            checkAlreadyPurchasedAsync(startPurchaseForSku, new OnPurchaseResultListener() {
                @Override
                public void onComplete(boolean success, Purchase purchase) {
                    if (purchase != null) {
                        handlePurchase(purchase, false);
                    } else {
                        ContinuePurchasesUpdated(billingResult, purchases, false, code);
                    }
                }
            });
        } else {
            ContinuePurchasesUpdated(billingResult, purchases, retry, code);
        }
    }

    /**
     * A non-OK code becomes a failure tagged with the pending sku. OK with purchases passes each
     * one to handlePurchase and then clears the pending sku. OK with an empty or null list is a
     * failure with code 0.
     */
    private void ContinuePurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, boolean retry, int code) {
        if (code != BillingClient.BillingResponseCode.OK) {
            listener.onPurchase(new PurchaseResult(false, code, billingResult.getDebugMessage(), startPurchaseForSku, retry));
        } else if (purchases != null && !purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, retry);
            }
            startPurchaseForSku = null;
        } else {
            listener.onPurchase(new PurchaseResult(false, 0, "Purchase list is null or empty.", startPurchaseForSku, retry));
        }
    }

    /**
     * Only the PURCHASED state counts as success. For any other state, the state number goes into
     * the code field, and the purchase's first sku names the item.
     */
    private void handlePurchase(Purchase purchase, boolean retry) {
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            listener.onPurchase(new PurchaseResult(purchase, retry));
        } else {
            listener.onPurchase(new PurchaseResult(false, purchaseState, "Purchase is pending or in an unknown state.", purchase.getSkus().get(0), retry));
        }
    }

    @Override
    public boolean consume(String purchaseToken) {
        return false;
    }

    @Override
    public void consumeAsync(final String purchaseToken) {
        // The owned-purchases query only gates the consume. Its list is not searched, so the given
        // token is consumed whenever the query returns OK.
        getPurchasedProductsAsync(new OnPurchasedProductListener() {
            @Override
            public void onComplete(boolean success, BillingResult billingResult, List<Purchase> purchases) {
                if (success) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // On success, the message field carries the consumed purchase
                                // token.
                                listener.onConsumeComplete(new Result(true, billingResult.getResponseCode(), purchaseToken));
                            } else {
                                listener.onConsumeComplete(new Result(false, billingResult.getResponseCode(), billingResult.getDebugMessage()));
                            }
                        }
                    });
                } else {
                    listener.onConsumeComplete(new Result(false, billingResult.getResponseCode(), billingResult.getDebugMessage()));
                }
            }
        });
    }

    @Override
    public int retryAll() {
        return 0;
    }

    @Override
    public void retryAllAsync() {
        // Delivers each owned purchase again with retry true, then reports the list size as the
        // message; two owned purchases give "2". Pending purchases are counted too, although
        // handlePurchase reports them as failures.
        getPurchasedProductsAsync(new OnPurchasedProductListener() {
            @Override
            public void onComplete(boolean success, BillingResult billingResult, List<Purchase> purchases) {
                if (purchases == null) {
                    listener.onRetryComplete(new Result(false, billingResult.getResponseCode(), billingResult.getDebugMessage()));
                } else if (success) {
                    int count = purchases.size();
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase, true);
                    }
                    listener.onRetryComplete(new Result(true, billingResult.getResponseCode(), Integer.toString(count)));
                } else {
                    listener.onRetryComplete(new Result(false, billingResult.getResponseCode(), billingResult.getDebugMessage()));
                }
            }
        });
    }

    @Override
    public void query(final List<String> skuList) {
        // Unlike purchase, this makes no reconnect attempt when the client is not ready.
        if (!billingClient.isReady()) {
            listener.onQuery(new QueryResult(false, 0, "BillingClient is not ready."));
            return;
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> inventory) {
                int responseCode = billingResult.getResponseCode();
                // For a purchase waiting on details, the new entries are appended and purchase is
                // called again. startQueryForSku is cleared only after that call returns, and
                // purchase's ownership check finishes asynchronously.
                if (startQueryForSku != null) {
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        if (inventory == null || inventory.isEmpty()) {
                            listener.onPurchase(new PurchaseResult(false, 0, "Sku not found.", startQueryForSku, false));
                        } else {
                            skuDetailsList.addAll(inventory);
                            purchase(startQueryForSku);
                        }
                    } else {
                        listener.onPurchase(new PurchaseResult(false, responseCode, billingResult.getDebugMessage(), startQueryForSku, false));
                    }
                    startQueryForSku = null;
                } else {
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        if (inventory == null || inventory.isEmpty()) {
                            listener.onQuery(new QueryResult(false, 0, "Inventory is null or empty."));
                        } else {
                            skuDetailsList.clear();
                            skuDetailsList.addAll(inventory);
                            // QueryResult is given the shared cache list itself, not a copy.
                            listener.onQuery(new QueryResult(skuDetailsList));
                        }
                    } else {
                        listener.onQuery(new QueryResult(false, responseCode, billingResult.getDebugMessage()));
                    }
                }
            }
        });
    }

    /**
     * A linear search that returns the first match. Because the purchase path appends, the
     * earliest cached entry for a sku wins.
     */
    private SkuDetails getSkuDetails(String sku) {
        for (SkuDetails skuDetail : skuDetailsList) {
            if (skuDetail.getSku().equals(sku)) {
                return skuDetail;
            }
        }
        return null;
    }

    /**
     * Compares only the first sku of each purchase and accepts only the PURCHASED state, so a
     * pending purchase counts as not owned. A failed query and an empty list both yield (false,
     * null).
     */
    private void checkAlreadyPurchasedAsync(final String sku, final OnPurchaseResultListener onPurchaseResultListener) {
        getPurchasedProductsAsync(new OnPurchasedProductListener() {
            @Override
            public void onComplete(boolean success, BillingResult billingResult, List<Purchase> purchases) {
                if (success && purchases != null && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getSkus().get(0).equals(sku)) {
                            onPurchaseResultListener.onComplete(true, purchase);
                            return;
                        }
                    }
                    onPurchaseResultListener.onComplete(false, null);
                } else {
                    onPurchaseResultListener.onComplete(false, null);
                }
            }
        });
    }

    /**
     * Normalises the query result: any non-OK response gives success false with null purchases.
     */
    private void getPurchasedProductsAsync (final OnPurchasedProductListener onPurchasedProductListener) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    onPurchasedProductListener.onComplete(false, billingResult, null);
                } else {
                    onPurchasedProductListener.onComplete(true, billingResult, purchases);
                }
            }
        });
    }
}
