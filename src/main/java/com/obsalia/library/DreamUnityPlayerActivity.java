/*
 * Unity activity that sends activity results back into the native library. Purchase results go to
 * the Huawei purchase manager and review results are only logged. The two Google sign-in request
 * codes go to GoogleOneTapLoginManager. NativeLibraryBridge.initialize gives it the purchase
 * manager and reads its UnityPlayer through getUnityPlayer.
 */
package com.obsalia.library;

import android.content.Intent;
import android.util.Log;

import com.obsalia.library.onetaplogin.GoogleOneTapLoginManager;
import com.obsalia.library.purchase.IPurchaseManager;
import com.obsalia.library.purchase.huawei.HuaweiPurchaseManager;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class DreamUnityPlayerActivity extends UnityPlayerActivity {

    /**
     * Stays null until SetPurchaseManager runs.
     */
    private IPurchaseManager purchaseManager;

    public void SetPurchaseManager(IPurchaseManager purchaseManager) {
        this.purchaseManager = purchaseManager;
    }


    public UnityPlayer getUnityPlayer(){
        return mUnityPlayer;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == NativeLibrary.PURCHASE_REQUEST_CODE) {
            // A null Intent ends handling here, so no purchase update reaches the manager.
            if (data == null) {
                return;
            }
            // Requires the stored manager to be a HuaweiPurchaseManager. Any other type fails at
            // the cast, and a null manager fails at the billingClient read.
            HuaweiPurchaseManager manager = (HuaweiPurchaseManager)purchaseManager;
            PurchaseResultInfo purchaseResultInfo = manager.billingClient.parsePurchaseResultInfoFromIntent(data);
            manager.onPurchasesUpdated(purchaseResultInfo);
        } else if (requestCode == NativeLibrary.REVIEW_REQUEST_CODE) {
            // Result codes 102 and 103 mark a finished review flow
            if (resultCode == 102 || resultCode == 103) {
                Log.d("Huawei Review", "Done");
            } else {
                Log.d("Huawei Review", "Not Done with result code: " + resultCode);
            }
        } else if(requestCode == NativeLibrary.REQUEST_CODE_ONE_TAP){
            GoogleOneTapLoginManager.handleLoginResult(data);
        } else if (requestCode == NativeLibrary.REQUEST_CODE_GOOGLE_SIGN_IN) {
            GoogleOneTapLoginManager.handleLoginResultSignup(data);
        }
    }
}
