/*
 * Holds the request codes and store identifiers used across the library, and creates the one
 * purchase manager for the process.
 */
package com.obsalia.library;

import com.obsalia.library.purchase.IPurchaseManager;
import com.obsalia.library.purchase.PurchaseManager;
import com.obsalia.library.purchase.huawei.HuaweiPurchaseManager;
import com.obsalia.library.purchase.samsung.SamsungPurchaseManager;

public class NativeLibrary {
    public static final int PURCHASE_REQUEST_CODE = 4002;
    public static final int REVIEW_REQUEST_CODE = 1001;
    public static final int REQUEST_CODE_ONE_TAP = 2;
    public static final int REQUEST_CODE_GOOGLE_SIGN_IN = 1;
    /**
     * Store identifiers for createPurchaseManager's storeType. They are compared separately from
     * the request codes, so the shared values do not clash.
     */
    public static final int PLAY_STORE = 1;
    public static final int HUAWEI_STORE = 2;
    public static final int SAMSUNG_STORE = 3;
    public static final int SIGN_IN_REQUEST_CODE = 2001;

    private static IPurchaseManager purchaseManager;

    /**
     * Only the first call chooses the store: createPurchaseManager(3) then
     * createPurchaseManager(2) returns the same SamsungPurchaseManager both times. Types other
     * than 2 and 3, including PLAY_STORE and unknown values, get PurchaseManager.
     */
    public static IPurchaseManager createPurchaseManager(int storeType) {
        if (purchaseManager == null) {
            switch (storeType) {
                case HUAWEI_STORE:
                    purchaseManager = new HuaweiPurchaseManager();
                    break;
                case SAMSUNG_STORE:
                    purchaseManager = new SamsungPurchaseManager();
                    break;
                default:
                    purchaseManager = new PurchaseManager();
                    break;
            }
        }

        return purchaseManager;
    }
}
