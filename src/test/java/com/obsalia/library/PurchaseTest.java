/*
 * Drives the bridge's store code on Huawei, Samsung and Play from a started
 * DreamUnityPlayerActivity and checks the exact callback strings sent to Unity. Each test starts
 * the bridge for one store through NativeLibraryBridgeTest.start, and may swap in a store class
 * that answers at once, then calls query, purchase, consume and retry in order. Huawei payment
 * outcomes are fed back through the activity's onActivityResult, as the payment screen would
 * return them. Play purchase updates go straight to the manager's onPurchasesUpdated. setUp clears
 * two static singletons first, because statics survive from one test to the next in the same run.
 */
package com.obsalia.library;

import static com.obsalia.library.NativeLibraryBridgeTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;
import com.obsalia.library.purchase.PurchaseManager;
import com.obsalia.library.purchase.QueryResult;
import com.obsalia.library.purchase.huawei.HuaweiPurchaseManager;
import com.obsalia.library.purchase.samsung.SamsungPurchaseManager;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Purchases, queries, consumes and retries on each store, as Unity starts them. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * One purchase record that serves as the owned Huawei item, the Huawei payment data and the
     * expected "gems"/"tok" fields in the callbacks; purchaseState 0 is the only state these tests
     * treat as paid.
     */
    private static final String GEMS = "{\"productId\":\"gems\",\"purchaseToken\":\"tok\",\"purchaseState\":0}";

    private DreamUnityPlayerActivity activity;

    @Before
    public void setUp() {
        // Clearing the helper singleton lets a test install PaidIapHelper, or get the default
        // helper, instead of whatever an earlier test left behind.
        ReflectionHelpers.setStaticField(IapHelper.class, "instance", null);
        // Product details cached by an earlier Samsung test would otherwise change this test's
        // query and purchase results.
        ReflectionHelpers.setStaticField(SamsungPurchaseManager.class, "productInfoList", null);
        activity = Robolectric.buildActivity(DreamUnityPlayerActivity.class).setup().get();
    }

    /**
     * Drops the first recorded message; in huaweiAndSamsungStandInsSellAndOwnNothing that first
     * entry is the purchase-initialize callback posted when the bridge starts, so the assertions
     * see only what the test's own calls produced.
     */
    private static List<String> received() {
        List<String> all = unity();
        return all.subList(1, all.size());
    }

    /** A store, for these tests alone, that sells and owns gems. */
    static class PaidIapClient extends IapClient {
        @Override
        public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
            // The price is in micros: 990000 / 1,000,000 gives the "0.99" that appears in the
            // query callback.
            return Task.succeeded(new ProductInfoResult(List.of(new ProductInfo("gems", 990000, "USD"))));
        }

        @Override
        public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
            // A malformed first record sits beside GEMS with signatures "x" and "sig"; the test
            // expects only gems with "sig", so a record that fails to parse is skipped without
            // stopping the rest of the retry.
            return Task.succeeded(new OwnedPurchasesResult(List.of("{broken", GEMS), List.of("x", "sig")));
        }

        @Override
        public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
            // The pending intent is built on the activity that UnityPlayer holds in its static
            // field, and it comes back in a status with code 0 so the purchase flow goes on to
            // launch it.
            PendingIntent pay = PendingIntent.getActivity(ReflectionHelpers.getStaticField(
                    com.unity3d.player.UnityPlayer.class, "currentActivity"), 0, new Intent("pay"), PendingIntent.FLAG_IMMUTABLE);
            return Task.succeeded(new PurchaseIntentResult(new Status(0, pay)));
        }

        @Override
        public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
            // Echoing the token lets the test match the log line "Consume successful: consumed
            // tok".
            return Task.succeeded(new ConsumeOwnedPurchaseResult("consumed " + req.getPurchaseToken()));
        }
    }

    /**
     * Builds the result Intent the Huawei payment screen would return, using the extra keys the
     * manager reads, and delivers it under PURCHASE_REQUEST_CODE so the activity routes it to the
     * store code.
     */
    private void huaweiResult(int returnCode, String data) {
        Intent intent = new Intent().putExtra("returnCode", returnCode).putExtra("errMsg", "Cancelled")
                .putExtra("inAppPurchaseData", data).putExtra("inAppDataSignature", "sig");
        activity.onActivityResult(NativeLibrary.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, intent);
    }

    @Test
    public void huaweiPaymentResultsArriveThroughTheActivity() {
        NativeLibraryBridgeTest.start(activity, NativeLibrary.HUAWEI_STORE);
        // Each case maps to one callback: 60051 with data gives the pending message, 60000 passes
        // errMsg through, and 0 with no data gives the empty-list message.
        huaweiResult(60051, GEMS);
        huaweiResult(60000, null);
        huaweiResult(0, null);
        // A null result Intent produces no callback, which is why only three messages are
        // expected.
        activity.onActivityResult(NativeLibrary.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals(List.of("Obj.NativeCallBackForPurchaseResult(0§gems§60051§Purchase is pending or in an unknown state.§1)",
                "Obj.NativeCallBackForPurchaseResult(0§null§60000§Cancelled§1)",
                "Obj.NativeCallBackForPurchaseResult(0§null§0§Purchase list is null or empty.§1)"), received());
    }

    @Test
    public void huaweiAndSamsungStandInsSellAndOwnNothing() {
        // Both stores are run with identical calls and identical expected output: startPurchase
        // posts nothing, consumePurchase returns true and retryPurchases returns 0.
        for (int store : new int[]{NativeLibrary.HUAWEI_STORE, NativeLibrary.SAMSUNG_STORE}) {
            ShadowLog.clear();
            NativeLibraryBridge bridge = NativeLibraryBridgeTest.start(activity, store);
            bridge.queryInventory(new String[]{"gems", "coins"});
            bridge.startPurchase("gems");
            assertTrue(bridge.consumePurchase("tok"));
            assertEquals(0, bridge.retryPurchases());
            assertEquals(List.of("Obj.NativeCallBackForPurchaseInitialize(1§0§BillingClient initialized successfully.)",
                    "Obj.NativeCallbackForQueryResult(0§0§Inventory is null or empty.)",
                    "Obj.NativeCallbackForQueryResult(0§0§Inventory is null or empty.)"), unity());
        }
    }

    @Test
    public void huaweiPurchaseQueryRetryAndConsumeOnAPaidStore() {
        NativeLibraryBridge bridge = NativeLibraryBridgeTest.start(activity, NativeLibrary.HUAWEI_STORE);
        ((HuaweiPurchaseManager) NativeLibrary.createPurchaseManager(0)).billingClient = new PaidIapClient();
        bridge.queryInventory(new String[]{"gems"});
        // The retry replays the owned gems with a final field of 1, ahead of the fresh payment
        // below, which carries 0.
        bridge.retryPurchases();
        bridge.startPurchase("gems");
        huaweiResult(0, GEMS);
        assertTrue(bridge.consumePurchase("tok"));
        assertEquals(List.of("Obj.NativeCallbackForQueryResult(1§gems§0.99§USD)",
                "Obj.NativeCallBackForPurchaseResult(1§gems§tok§sig§1)",
                "Obj.NativeCallBackForPurchaseResult(1§gems§tok§sig§0)"), received());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals("Consume successful: consumed tok")));
    }

    /** A store, for these tests alone, that sells gems and coins and owns gems. */
    static class PaidIapHelper extends IapHelper {
        /**
         * setUp clears this same field, so install must run after setUp and before the bridge
         * starts.
         */
        static void install() {
            instance = new PaidIapHelper();
        }

        @Override
        public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
            listener.onGetProducts(new ErrorVo(0, ""), new ArrayList<>(List.of(
                    new ProductVo("gems", 0.99, "USD"), new ProductVo("coins", 1.99, "USD"))));
        }

        @Override
        public void getOwnedList(String productType, OnGetOwnedListListener listener) {
            listener.onGetOwnedProducts(new ErrorVo(0, ""), new ArrayList<>(List.of(new OwnedProductVo(
                    "{\"itemId\":\"gems\",\"purchaseId\":\"p1\",\"udpSignature\":\"s1\"}"))));
        }

        @Override
        public void startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
            // Each payment reports its own item under purchase id p2 and signature s2, so the test
            // can tell a paid item from a replayed one (p1, s1).
            listener.onPayment(new ErrorVo(0, ""), new PurchaseVo("{\"itemId\":\"" + itemId
                    + "\",\"purchaseId\":\"p2\",\"passThroughParam\":\"" + passThroughParam + "\",\"udpSignature\":\"s2\"}"));
        }
    }

    @Test
    public void samsungPurchaseReplaysOwnedItemsBeforePaying() {
        PaidIapHelper.install();
        NativeLibraryBridge bridge = NativeLibraryBridgeTest.start(activity, NativeLibrary.SAMSUNG_STORE);
        bridge.queryInventory(new String[]{"gems", "coins"});
        // Gems are already owned, so this call only replays p1 with final field 1 and pays
        // nothing.
        bridge.startPurchase("gems");
        // The owned gems are replayed once more before coins is paid with final field 0, giving
        // two callbacks for this one call.
        bridge.startPurchase("coins");
        // Retry returns 0 yet still posts the owned gems, which is the fifth expected message.
        assertEquals(0, bridge.retryPurchases());
        assertEquals(List.of("Obj.NativeCallbackForQueryResult(1§gems§0.99§USD§coins§1.99§USD)",
                "Obj.NativeCallBackForPurchaseResult(1§gems§p1§s1§1)",
                "Obj.NativeCallBackForPurchaseResult(1§gems§p1§s1§1)",
                "Obj.NativeCallBackForPurchaseResult(1§coins§p2§s2§0)",
                "Obj.NativeCallBackForPurchaseResult(1§gems§p1§s1§1)"), received());
    }

    @Test
    public void playAnswersThatBillingIsUnavailable() {
        // With no connected Play billing client every call fails: the query and purchase report
        // failure callbacks, the async consume and retry report -1 with a disconnect message, and
        // the sync forms return false and 0.
        NativeLibraryBridge bridge = NativeLibraryBridgeTest.start(activity, NativeLibrary.PLAY_STORE);
        bridge.queryInventory(new String[]{"coins"});
        bridge.startPurchase("coins");
        bridge.consumePurchaseAsync("tok");
        bridge.retryPurchasesAsync();
        assertFalse(bridge.consumePurchase("tok"));
        assertEquals(0, bridge.retryPurchases());
        assertEquals(List.of("Obj.NativeCallbackForQueryResult(0§0§BillingClient is not ready.)",
                "Obj.NativeCallBackForPurchaseResult(0§coins§0§BillingClient couldn't initialized for sku.§0)",
                "Obj.NativeCallBackForConsumeResult(0§-1§Service connection is disconnected.)",
                "Obj.NativeCallBackForRetryResult(0§-1§Service connection is disconnected.)"), received());
    }

    /**
     * The debug message "Canceled" is what the USER_CANCELED update passes through to Unity.
     */
    private static BillingResult billing(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("Canceled").build();
    }

    @Test
    public void playPurchaseUpdatesAreReportedAsRetries() throws Exception {
        NativeLibraryBridgeTest.start(activity, NativeLibrary.PLAY_STORE);
        PurchaseManager manager = (PurchaseManager) NativeLibrary.createPurchaseManager(0);
        String paid = "{\"orderId\":\"GPA.1\",\"productId\":\"coins\",\"purchaseToken\":\"tok\",\"purchaseState\":0}";
        String pending = "{\"productId\":\"coins\",\"purchaseToken\":\"tok2\",\"purchaseState\":4}";
        // The paid record yields a success callback with orderId, the full JSON, a final 1 and the
        // token; the pending one, at purchaseState 4, yields a failure with code 2 and the pending
        // message.
        manager.onPurchasesUpdated(billing(BillingClient.BillingResponseCode.OK),
                List.of(new Purchase(paid, "sig"), new Purchase(pending, "sig")));
        // A cancel with a null list reports the response code and the debug message.
        manager.onPurchasesUpdated(billing(BillingClient.BillingResponseCode.USER_CANCELED), null);
        // OK with an empty list is treated as a failure with code 0.
        manager.onPurchasesUpdated(billing(BillingClient.BillingResponseCode.OK), List.of());
        assertEquals(List.of("Obj.NativeCallBackForPurchaseResult(1§coins§GPA.1§" + paid + "§1§tok)",
                "Obj.NativeCallBackForPurchaseResult(0§coins§2§Purchase is pending or in an unknown state.§1)",
                "Obj.NativeCallBackForPurchaseResult(0§null§1§Canceled§1)",
                "Obj.NativeCallBackForPurchaseResult(0§null§0§Purchase list is null or empty.§1)"), received());

        // 1990000 price micros become "1.99" in the query string below.
        SkuDetails coins = new SkuDetails("{\"productId\":\"coins\",\"type\":\"inapp\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");
        // The query string starts with the success flag 1, then id, price and currency for each
        // product.
        assertEquals("1§coins§1.99§USD", new QueryResult(List.of(coins)).toString());
    }
}
