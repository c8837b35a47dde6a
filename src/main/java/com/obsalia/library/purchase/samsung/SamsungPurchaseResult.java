/*
 * Holds a Samsung purchase outcome, keeping the PurchaseVo on success so the purchase id can serve
 * as the token. toString flattens the result into a §-separated line.
 */
package com.obsalia.library.purchase.samsung;

import com.obsalia.library.purchase.PurchaseResult;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public class SamsungPurchaseResult extends PurchaseResult {

    private String sku;
    private PurchaseVo purchase;
    private boolean retry;

    /**
     * Failure form: no PurchaseVo is kept, so getPurchaseToken returns null.
     */
    public SamsungPurchaseResult(boolean success, int code, String message, String sku, boolean retry) {
        super(success, code, message, sku, retry);
        this.sku = sku;
        this.retry = retry;
    }

    @Override
    public String getPurchaseToken() {
        return purchase != null ? purchase.getPurchaseId() : null;
    }

    public SamsungPurchaseResult(PurchaseVo purchase, String sku, boolean retry) {
        super(true, 0, "Product purchased successfully.", sku, retry);
        this.sku = sku;
        this.purchase = purchase;
        this.retry = retry;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);

        // Success gives "1§sku§purchaseId§signature§retry" and failure gives
        // "0§sku§code§message§retry", where retry is 1 or 0; the success branch relies on purchase
        // being set by the success constructor.
        sb.append(success ? 1 : 0);
        sb.append("\u00a7");
        sb.append(sku);

        if (!success) {
            sb.append("\u00a7");
            sb.append(code);
            sb.append("\u00a7");
            sb.append(message);
        } else {
            sb.append("\u00a7");
            sb.append(purchase.getPurchaseId());
            sb.append("\u00a7");
            sb.append(purchase.getUdpSignature());
        }

        sb.append("\u00a7");
        sb.append(retry ? 1 : 0);

        return sb.toString();
    }
}
