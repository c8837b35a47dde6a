/*
 * Static wrappers over the HMS IapClient that each build a request, start the asynchronous call
 * and route the task's outcome into an IapApiCallback. Each wrapper registers one success listener
 * that passes the result object through unchanged and one failure listener that passes the
 * exception through. The caller therefore sees either onSuccess or onFail, depending on how the
 * task ends. The methods return before that happens. startResolutionForResult differs from the
 * others: it launches the user-facing screen carried by a Status, with a request code the caller
 * chooses.
 */
package com.obsalia.library.purchase.huawei;

import android.app.Activity;
import android.content.IntentSender;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.util.List;

public class HuaweiPurchaseHelper {
    /**
     * Consumes the purchase identified by purchaseToken; the callback gets the
     * ConsumeOwnedPurchaseResult or the exception. The token is passed to the request as given,
     * without any check for null or empty.
     */
    public static void consume(IapClient mClient, String purchaseToken, final IapApiCallback iapApiCallback) {
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        mClient.consumeOwnedPurchase(req)
                .addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
                    @Override
                    public void onSuccess(ConsumeOwnedPurchaseResult result) {
                        iapApiCallback.onSuccess(result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        iapApiCallback.onFail(e);
                    }
                });
    }

    /**
     * Asks for a purchase intent for one product at the given price type. The result's Status is
     * what the manager later hands to startResolutionForResult to show the payment screen.
     */
    public static void createPurchaseIntent(IapClient mClient, String productId, int priceType, final IapApiCallback iapApiCallback) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setPriceType(priceType);
        req.setProductId(productId);
        mClient.createPurchaseIntent(req)
                .addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        iapApiCallback.onSuccess(result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        iapApiCallback.onFail(e);
                    }
                });
    }

    /**
     * Checks whether in-app purchases can run for the current device and account. A failure
     * arrives as an exception, which callers inspect for an IapApiException status code.
     */
    public static void isEnvReady(IapClient mClient, final IapApiCallback iapApiCallback) {
        mClient.isEnvReady()
                .addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
                    @Override
                    public void onSuccess(IsEnvReadyResult result) {
                        iapApiCallback.onSuccess(result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        iapApiCallback.onFail(e);
                    }
                });
    }

    /**
     * Lists the purchases the user owns. The price type is fixed at 0 here, so callers cannot
     * choose it.
     */
    public static void obtainOwnedPurchases(IapClient mClient, final IapApiCallback iapApiCallback) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(0);
        mClient.obtainOwnedPurchases(req)
                .addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        iapApiCallback.onSuccess(result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        iapApiCallback.onFail(e);
                    }
                });
    }

    /**
     * Fetches store details for the given product ids and price type. The id list is handed to the
     * request unchanged.
     */
    public static void obtainProductInfo(IapClient mClient, List<String> productIds, final int priceType, final IapApiCallback iapApiCallback) {
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(priceType);
        req.setProductIds(productIds);
        mClient.obtainProductInfo(req)
                .addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
                    @Override
                    public void onSuccess(ProductInfoResult result) {
                        iapApiCallback.onSuccess(result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        iapApiCallback.onFail(e);
                    }
                });
    }

    /**
     * Does nothing for a null status or for one without a resolution, so callers can pass a Status
     * straight from a result without checking it. requestCode is passed through to the launch
     * unchanged.
     */
    public static void startResolutionForResult(Activity activity, Status status, int requestCode) {
        if (status == null) return;
        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }
}
