// Stand-in for the Huawei IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;

/**
 * The store is reachable, has no products and no purchases: nothing can be bought or consumed.
 */
public class IapClient {
    /** The code of every refusal here. */
    public static final int NOT_AVAILABLE = -1;

    public Task<IsEnvReadyResult> isEnvReady() {
        return Task.succeeded(new IsEnvReadyResult());
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return Task.succeeded(new ProductInfoResult(new ArrayList<>()));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return Task.succeeded(new OwnedPurchasesResult(new ArrayList<>(), new ArrayList<>()));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return Task.failed(new IapApiException(new Status(NOT_AVAILABLE, null), "No product " + req.getProductId()));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        return Task.failed(new IapApiException(new Status(NOT_AVAILABLE, null), "Nothing owned for " + req.getPurchaseToken()));
    }

    /**
     * Reads the payment screen's answer from the result intent's extras.
     */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        info.setReturnCode(data.getIntExtra("returnCode", NOT_AVAILABLE));
        info.setErrMsg(data.getStringExtra("errMsg"));
        info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
        info.setInAppDataSignature(data.getStringExtra("inAppDataSignature"));
        return info;
    }
}
