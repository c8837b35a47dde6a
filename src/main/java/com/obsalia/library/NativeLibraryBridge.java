/*
 * Facade that Unity calls to reach native features. Its methods forward to helpers, mostly passing
 * UnityPlayer.currentActivity, and events go back to Unity as strings through UnitySendMessage to
 * the game object named at initialize. initialize must run before any other call, because the
 * notification manager, the purchase manager and the target object name are set only there. As the
 * purchase listener, it turns each initialize, purchase, query, consume and retry result into a
 * string message. It casts the current activity to DreamUnityPlayerActivity, so the game must run
 * inside that activity.
 */
package com.obsalia.library;

import com.obsalia.library.alert.AlertManager;
import com.obsalia.library.alert.DmaConsentHelper;
import com.obsalia.library.backup.BackupManager;
import com.obsalia.library.gestures.GestureHelper;
import com.obsalia.library.haptic.HapticHelper;
import com.obsalia.library.metric.MetricManager;
import com.obsalia.library.notifications.AndroidNotificationManager;
import com.obsalia.library.onetaplogin.GoogleOneTapLoginManager;
import com.obsalia.library.purchase.IPurchaseManager;
import com.obsalia.library.purchase.PurchaseManagerListener;
import com.obsalia.library.purchase.PurchaseResult;
import com.obsalia.library.purchase.QueryResult;
import com.obsalia.library.referrer.InstallReferrerManager;
import com.obsalia.library.review.ReviewManager;
import com.obsalia.library.share.ShareSheetHelper;
import com.obsalia.library.sound.SoundHelper;
import com.obsalia.library.util.ActivityHelper;
import com.obsalia.library.util.Result;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class NativeLibraryBridge implements PurchaseManagerListener {

    /**
     * Returned by isDev(), the listener method the purchase manager can query.
     */
    private boolean isDev;

    /**
     * Passed on unchanged to ReviewManager.requestStoreReview.
     */
    private int storeType;
    /**
     * Unity object that receives every message this bridge sends, and it is also handed to the
     * alert, referrer and haptic helpers.
     */
    private String gameObjectName;

    private IPurchaseManager purchaseManager;
    private AndroidNotificationManager notificationManager;

    public void initialize(String gameObjectName, int storeType, boolean isDev) {
        this.isDev = isDev;
        this.storeType = storeType;
        this.gameObjectName = gameObjectName;

        notificationManager = new AndroidNotificationManager();
        notificationManager.initialize(UnityPlayer.currentActivity);

        // This is NativeLibrary's cached instance, so a second initialize with another storeType
        // keeps the first store's manager, though that manager is initialized again with this
        // bridge as its listener.
        purchaseManager = NativeLibrary.createPurchaseManager(storeType);
        purchaseManager.initialize(UnityPlayer.currentActivity, this);

        // Handing the manager to the activity lets its onActivityResult route Huawei purchase
        // results. The cast requires currentActivity to be a DreamUnityPlayerActivity.
        DreamUnityPlayerActivity unityPlayerActivity = ((DreamUnityPlayerActivity) UnityPlayer.currentActivity);
        unityPlayerActivity.SetPurchaseManager(purchaseManager);
        unityPlayerActivity.getUnityPlayer().setHapticFeedbackEnabled(true);
    }

    //region Notifications

    public boolean areNotificationsEnabled() {
        return notificationManager.areNotificationsEnabled();
    }

    //endregion

    //region Share

    public void showShareSheet(String text) {
        ShareSheetHelper.showShareSheet(UnityPlayer.currentActivity, text);
    }

    //endregion

    //region Cloud Backup

    public void setCloudBackupValue(String key, String value) {
        BackupManager.setCloudBackupValue(UnityPlayer.currentActivity, key, value);
    }

    public String getCloudBackupValue(String key) {
        return BackupManager.getCloudBackupValue(UnityPlayer.currentActivity, key);
    }

    //endregion

    //region Google One Tap Login

    public void googleOneTapLogin(String serverClientId) {
        // Passes this bridge along with the server client id. The two methods below forward a
        // token or an error message to Unity.
        GoogleOneTapLoginManager.loginSignUpStyle((DreamUnityPlayerActivity) UnityPlayer.currentActivity, this, serverClientId);
    }

    public void googleOneTapLogout() {
        GoogleOneTapLoginManager.logout((DreamUnityPlayerActivity) UnityPlayer.currentActivity);
    }

    public void onGoogleOneTapComplete(String idToken) {
        UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallbackForGoogleOneTapTokenReceived", idToken);
    }

    public void onGoogleOneTapFailed(String errorMessage) {
        UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallbackForGoogleOneTapLoginFailed", errorMessage);
    }
    //endregion

    //region Audio

    public int getIsMusicMuted() {
        return SoundHelper.isMuted(UnityPlayer.currentActivity);
    }

    public int getMusicVolumeLevel() {
        return SoundHelper.getMusicVolumeLevel(UnityPlayer.currentActivity);
    }

    //endregion

    //region Metrics

    @Override
    public boolean isDev() {
        return isDev;
    }

    public long getLastExitTime() {
        return MetricManager.getLastExitTime(UnityPlayer.currentActivity);
    }

    public String getLastExitReason() {
        return MetricManager.getLastExitReason(UnityPlayer.currentActivity);
    }

    //endregion

    //region In App Purchase

    public void requestInstallReferrer() {
        // Returns nothing; gameObjectName is passed along to InstallReferrerManager.
        InstallReferrerManager.getInstallReferrer(UnityPlayer.currentActivity, gameObjectName);
    }

    /**
     * This is the blocking variant and returns the manager's boolean directly.
     * consumePurchaseAsync and retryPurchasesAsync return nothing to the caller.
     */
    public boolean consumePurchase(String token) {
        return purchaseManager.consume(token);
    }

    public void consumePurchaseAsync(String token) {
        purchaseManager.consumeAsync(token);
    }

    public int retryPurchases() {
        return purchaseManager.retryAll();
    }

    public void retryPurchasesAsync() {
        purchaseManager.retryAllAsync();
    }

    public void startPurchase(String productId) {
        purchaseManager.purchase(productId);
    }

    public void queryInventory(String[] products) {
        // Arrays.asList wraps the Unity string array as a fixed-size list, and a null array throws
        // NullPointerException here.
        purchaseManager.query(Arrays.asList(products));
    }

    @Override
    public void onInitialize(Result result) {
        // Each listener callback sends result.toString(), so the text Unity parses is shaped by
        // those result classes.
        UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForPurchaseInitialize", result.toString());
    }

    @Override
    public void onPurchase(PurchaseResult purchasedProducts) {
        UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForPurchaseResult", purchasedProducts.toString());
    }

    @Override
    public void onConsumeComplete(Result result) {
        UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForConsumeResult", result.toString());
    }

    @Override
    public void onRetryComplete(Result result) {
        UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallBackForRetryResult", result.toString());
    }

    public void startIntentAction(String url) {
        ActivityHelper.startIntentAction(url, UnityPlayer.currentActivity);
    }

    @Override
    public void onQuery(QueryResult result) {
        UnityPlayer.UnitySendMessage(gameObjectName, "NativeCallbackForQueryResult", result.toString());
    }
    //endregion

    //region Force Update & Consent

    public void showForceAlert(boolean enabled, String title, String description, String updateNowButton) {
        // When enabled is false, the active force alert is dismissed instead of showing one, and
        // the title and texts are ignored.
        if(enabled){
            AlertManager.createForceAlert(UnityPlayer.currentActivity, title, description, updateNowButton);
        }
        else{
            AlertManager.dismissActiveAlert();
        }
    }

    public void showRegionBanAlert(boolean show, String message, String closeText) {
        // Works the same way as the force alert toggle, but for the region ban alert.
        if(show){
            AlertManager.createRegionBanAlert(UnityPlayer.currentActivity, gameObjectName, message, closeText);
        }
        else{
            AlertManager.dismissActiveRegionBanAlert();
        }
    }

    /**
     * Consent results come back to gameObjectName on NativeCallBackForConsent as the accept text,
     * a link URL, back_pressed or notshown.
     */
    public void showConsentAlert(String title, String description, String acceptButton, String titlePrivacy, String urlPrivacy, String titleTerms, String urlTerms) {
        AlertManager.createConsentAlert(UnityPlayer.currentActivity, gameObjectName, title, description, acceptButton, titlePrivacy, urlPrivacy, titleTerms, urlTerms);
    }

    public void hideConsentAlert() {
        AlertManager.hideConsentAlert();
    }

    //endregion

    //region DMA Consent

    public void showDmaConsentAlert(String message, String positiveButton, String negativeButton, String moreButton) {
        // DMA results come back as "1", "0" or an error text, and a separate message reports that
        // the more text was clicked.
        DmaConsentHelper.createDmaConsentAlert(UnityPlayer.currentActivity, gameObjectName, message, positiveButton, negativeButton, moreButton);
    }

    public void hideDmaConsentAlert() {
        DmaConsentHelper.hideDmaConsentAlert();
    }

    //endregion

    //region Review

    public void requestStoreReview() {
        ReviewManager.requestStoreReview(UnityPlayer.currentActivity, storeType);
    }

    //endregion

    //region Haptic

    public boolean canPlayHaptic() {
        return HapticHelper.canPlayHaptic(UnityPlayer.currentActivity);
    }

    public boolean isSystemVibrationActive() {
        return HapticHelper.isSystemVibrationActive(UnityPlayer.currentActivity);
    }

    public void playHaptic(int[] times, int type) {
        HapticHelper.playHaptic(UnityPlayer.currentActivity, times, type);
    }

    public void testHaptic(int type){
        HapticHelper.testHaptic(UnityPlayer.currentActivity, gameObjectName ,type);
    }

    public void testOldDeviceHaptic() {
        HapticHelper.testOldDeviceHaptic(UnityPlayer.currentActivity, gameObjectName);
    }


    public void playOldDeviceHaptic(int[] times, int eachRequestInMsDelay, int msVal) {
        HapticHelper.playOldDeviceHaptic(UnityPlayer.currentActivity, times, eachRequestInMsDelay, msVal);
    }

    //endregion

    //region Gesture
    public void handleSystemGestures(boolean enabled){
        GestureHelper.handleSystemGestures(UnityPlayer.currentActivity, enabled);
    }
    //endregion
}
