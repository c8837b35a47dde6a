// Stand-in for the Samsung IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase read from its JSON record.
 */
public class PurchaseVo {
    private final JSONObject json;

    public PurchaseVo(String jsonString) {
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return json.optString("itemId");
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }

    public String getPassThroughParam() {
        return json.optString("passThroughParam");
    }

    public String getUdpSignature() {
        return json.optString("udpSignature");
    }
}
