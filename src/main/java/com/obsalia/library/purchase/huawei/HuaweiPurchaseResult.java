/*
 * Purchase outcome that flattens into a §-separated record through toString. The failure
 * constructor keeps only the code and the message. The success constructor also keeps the
 * PurchaseResultInfo, from which the token and the signature are read.
 */
package com.obsalia.library.purchase.huawei;

import android.util.Log;

import com.obsalia.library.purchase.PurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import org.json.JSONException;

public class HuaweiPurchaseResult extends PurchaseResult {
    private boolean retry;
    private String sku;
    private PurchaseResultInfo purchase;

    public HuaweiPurchaseResult(boolean success, int code, String message, String sku, boolean retry) {
        super(success, code, message, sku, retry);
        this.sku = sku;
        this.retry = retry;
    }

    public HuaweiPurchaseResult(PurchaseResultInfo purchase, String sku, boolean retry) {
        super(true, 0, "Product purchased successfully.", sku, retry);
        this.sku = sku;
        this.purchase = purchase;
        this.retry = retry;
    }

    @Override
    public String getPurchaseToken() {
        String token = "";
        try {
            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(purchase.getInAppPurchaseData());
            token = inAppPurchaseDataBean.getPurchaseToken();
        } catch (JSONException e) {
            Log.d(getClass().getName(), e.getMessage());
        }
        return token;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append(success ? "1" : "0").append("\u00a7");
        sb.append(sku);
        if (!success) {
            sb.append("\u00a7").append(code).append("\u00a7").append(message);
        } else {
            sb.append("\u00a7").append(getPurchaseToken()).append("\u00a7").append(purchase.getInAppDataSignature());
        }
        sb.append("\u00a7").append(retry ? "1" : "0");
        return sb.toString();
    }
}
