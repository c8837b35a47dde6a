package com.obsalia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.app.backup.BackupAgentHelper;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;

import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;
import com.obsalia.library.backup.DreamBackupAgent;
import com.obsalia.library.haptic.HapticHelper;
import com.obsalia.library.onetaplogin.GoogleOneTapLoginManager;
import com.obsalia.library.referrer.InstallReferrerResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/** The bridge's calls, made as Unity makes them after initialize. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryBridgeTest {

    private DreamUnityPlayerActivity activity;
    private NativeLibraryBridge bridge;

    /** What Unity has received so far, as "object.method(message)". */
    public static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    public static NativeLibraryBridge start(Activity activity, int storeType) {
        ReflectionHelpers.setStaticField(NativeLibrary.class, "purchaseManager", null);
        NativeLibraryBridge bridge = new NativeLibraryBridge();
        bridge.initialize("Obj", storeType, false);
        ShadowLooper.idleMainLooper();
        return bridge;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DreamUnityPlayerActivity.class).setup().get();
        bridge = start(activity, NativeLibrary.PLAY_STORE);
    }

    @Test
    public void initializeHandsTheFirstStoresManagerToTheActivity() {
        assertEquals(Collections.singletonList(
                "Obj.NativeCallBackForPurchaseInitialize(0§3§Billing service unavailable on device.)"), unity());
        Object manager = ReflectionHelpers.getField(activity, "purchaseManager");
        assertTrue(manager instanceof com.obsalia.library.purchase.PurchaseManager);
        bridge.initialize("Obj", NativeLibrary.HUAWEI_STORE, false);
        assertSame(manager, ReflectionHelpers.getField(activity, "purchaseManager"));
        assertTrue(activity.getUnityPlayer().isHapticFeedbackEnabled());
    }

    @Test
    public void notificationsFollowTheSystemSetting() {
        assertTrue(bridge.areNotificationsEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(bridge.areNotificationsEnabled());
    }

    @Test
    public void shareSheetAndIntentActionStartActivities() {
        bridge.showShareSheet("Join me");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge.startIntentAction("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void cloudBackupValuesAreKeptAndBackedUp() {
        assertEquals("", bridge.getCloudBackupValue("level"));
        bridge.setCloudBackupValue("level", "12");
        assertEquals("12", bridge.getCloudBackupValue("level"));

        DreamBackupAgent agent = new DreamBackupAgent();
        agent.onCreate();
        Map<String, Object> helpers = ReflectionHelpers.getField(
                ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("cloud_preferences_key"), "mPrefGroups");
        assertEquals("cloud_preferences", files[0]);
    }

    private void signInResult(Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NativeLibrary.REQUEST_CODE_GOOGLE_SIGN_IN, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    private static Intent account(String idToken) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("id-7", idToken, "a@b.c", null, null, null, null,
                Long.MAX_VALUE, "x", Collections.emptySet());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    @Test
    public void googleSignInResultsReachUnity() {
        bridge.googleOneTapLogin("server-client-id");
        signInResult(account("token-9"));
        bridge.googleOneTapLogin("server-client-id");
        signInResult(account(null));
        bridge.googleOneTapLogin("server-client-id");
        signInResult(new Intent().putExtra("googleSignInStatus", Status.RESULT_CANCELED));
        assertEquals(List.of("Obj.NativeCallbackForGoogleOneTapTokenReceived(id-7§token-9)",
                "Obj.NativeCallbackForGoogleOneTapLoginFailed(Token or signed account is null)",
                "Obj.NativeCallbackForGoogleOneTapLoginFailed(Result is fail)"), unity().subList(1, 4));

        // A one-tap result handled before any logout in this process.
        ReflectionHelpers.setStaticField(GoogleOneTapLoginManager.class, "oneTapClient", null);
        ClassParameter<String> none = ClassParameter.from(String.class, null);
        SignInCredential credential = ReflectionHelpers.callConstructor(SignInCredential.class,
                ClassParameter.from(String.class, "id-8"), none, none, none, ClassParameter.from(Uri.class, null),
                none, ClassParameter.from(String.class, "token-8"), none,
                ClassParameter.from(PublicKeyCredential.class, null));
        Intent oneTap = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, oneTap, "status");
        SafeParcelableSerializer.serializeToIntentExtra(credential, oneTap, "sign_in_credential");
        activity.onActivityResult(NativeLibrary.REQUEST_CODE_ONE_TAP, Activity.RESULT_OK, oneTap);
        assertEquals("Obj.NativeCallbackForGoogleOneTapTokenReceived(id-8§token-8)", unity().get(4));

        bridge.googleOneTapLogout();
        ShadowLooper.idleMainLooper();
        assertNull(GoogleOneTapLoginManager.idToken);
        assertNull(GoogleOneTapLoginManager.username);
    }

    @Test
    public void musicStateComesFromTheMusicStream() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        assertEquals(6, bridge.getMusicVolumeLevel());
        assertEquals(0, bridge.getIsMusicMuted());
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        assertEquals(1, bridge.getIsMusicMuted());
    }

    @Test
    public void lastExitIsReadFromTheNewestRecord() {
        assertEquals(-1, bridge.getLastExitTime());
        assertEquals("-1", bridge.getLastExitReason());
        shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setTimestamp(1700000000000L)
                        .setReason(ApplicationExitInfo.REASON_CRASH).build());
        assertEquals(1700000000000L, bridge.getLastExitTime());
        assertEquals("4", bridge.getLastExitReason());
    }

    @Test
    public void installReferrerAnswersWithItsCodeOrItsDetails() {
        bridge.requestInstallReferrer();
        assertEquals("Obj.NativeCallBackForInstallReferrer(0§2§ResponseCode=2)", unity().get(1));

        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", "utm_source=ad");
        bundle.putLong("referrer_click_timestamp_seconds", 10);
        bundle.putLong("install_begin_timestamp_seconds", 20);
        assertEquals("1§0§§utm_source=ad§20§10§0§0§false",
                new InstallReferrerResult(0, new ReferrerDetails(bundle)).toString());
    }

    @Test
    public void storeReviewGoesToPlayOrToAppGallery() {
        bridge.requestStoreReview();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("ReviewManager").get(0).msg.contains("PLAY_STORE_NOT_FOUND"));

        bridge.initialize("Obj", NativeLibrary.HUAWEI_STORE, false);
        bridge.requestStoreReview();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NativeLibrary.REVIEW_REQUEST_CODE, started.requestCode);
        assertEquals("com.huawei.appmarket", started.intent.getPackage());
        shadowOf(activity).receiveResult(started.intent, 102, null);
        assertEquals("Done", ShadowLog.getLogsForTag("Huawei Review").get(0).msg);
    }

    private static int lastHaptic(ShadowView view) throws Exception {
        Future<?> sequence = ReflectionHelpers.getStaticField(HapticHelper.class, "latestHapticThread");
        sequence.get();
        return view.lastHapticFeedbackPerformed();
    }

    @Test
    public void hapticsFallBackAndAnswerUnity() throws Exception {
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        shadowOf(vibrator).setHasAmplitudeControl(true);
        assertTrue(bridge.canPlayHaptic());
        assertFalse(bridge.isSystemVibrationActive());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        assertTrue(bridge.isSystemVibrationActive());

        ShadowView player = shadowOf(activity.getUnityPlayer());
        bridge.playHaptic(new int[]{0, 20}, 8);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY_RELEASE, lastHaptic(player));
        bridge.playHaptic(new int[]{0}, 5);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, lastHaptic(player));
        bridge.testHaptic(2);
        assertEquals("Obj.NativeCallBackForHapticResult(true,2)", unity().get(1));
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, player.lastHapticFeedbackPerformed());

        bridge.testOldDeviceHaptic();
        shadowOf(vibrator).setHasVibrator(false);
        bridge.testOldDeviceHaptic();
        assertEquals(List.of("Obj.NativeCallBackForOldDeviceHapticResult(true)",
                "Obj.NativeCallBackForOldDeviceHapticResult(false)"), unity().subList(2, 4));
    }

    @Test
    public void oldDeviceHapticsKeepTheGapBetweenVibrations() throws Exception {
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        bridge.playOldDeviceHaptic(new int[]{0}, 60000, 40);
        lastHaptic(shadowOf(activity.getUnityPlayer()));
        assertTrue(shadowOf(vibrator).isVibrating());
        vibrator.cancel();
        bridge.playOldDeviceHaptic(new int[]{0}, 60000, 40);
        lastHaptic(shadowOf(activity.getUnityPlayer()));
        assertFalse(shadowOf(vibrator).isVibrating());
        bridge.playOldDeviceHaptic(new int[]{0}, 0, 40);
        lastHaptic(shadowOf(activity.getUnityPlayer()));
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void systemGesturesAreExcludedAboveTheBottomStrip() {
        bridge.handleSystemGestures(true);
        List<Rect> rects = activity.findViewById(android.R.id.content).getSystemGestureExclusionRects();
        assertEquals(Collections.singletonList(new Rect()), rects);

        bridge.handleSystemGestures(false);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        rects = activity.findViewById(android.R.id.content).getSystemGestureExclusionRects();
        assertEquals(Collections.singletonList(new Rect(0, 0, metrics.widthPixels,
                metrics.heightPixels - (int) (16 * metrics.density))), rects);
    }
}
