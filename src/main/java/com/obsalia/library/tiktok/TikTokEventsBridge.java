/*
 * Static bridge, reached through Unity's current activity, that drives the TikTok Business SDK.
 * initialize must run first: it configures the SDK with the application context of the current
 * Unity activity, the given ids and the access token. identify attaches an external id, and the
 * track methods send level, checkout and purchase events. Checkout and purchase events share
 * buildContentsEvent. Each method catches any Throwable and logs it, so SDK errors never reach the
 * caller, and only initialize signals failure, through its return value.
 */
package com.obsalia.library.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;
import com.tiktok.appevents.contents.TTCheckoutEvent;
import com.tiktok.appevents.contents.TTContentParams;
import com.tiktok.appevents.contents.TTContentsEvent;
import com.tiktok.appevents.contents.TTContentsEventConstants;
import com.tiktok.appevents.contents.TTPurchaseEvent;
import com.unity3d.player.UnityPlayer;

public class TikTokEventsBridge {

    private static final String TAG = "TikTokEventsBridge";

    private static final String LevelProperty = "level_number";
    private static final String ContentType   = "product";

    /**
     * Returns false when there is no current activity or when building the config or initializing
     * throws; otherwise true.
     */
    public static boolean initialize(String appId, String ttAppId, String accessToken, boolean isDebug) {
        try {
            Context activity = UnityPlayer.currentActivity;

            if(activity == null) {
                Log.e(TAG, "initialize skipped, no current activity");
                return false;
            }

            Context application = activity.getApplicationContext();

            // Automatic in-app purchase tracking is disabled, so purchase events come only from
            // trackPurchase calls.
            TikTokBusinessSdk.TTConfig config = new TikTokBusinessSdk.TTConfig(application, accessToken)
                    .setAppId(appId)
                    .setTTAppId(ttAppId)
                    .disableAutoIapTrack();

            if(isDebug) {
                // Debug mode and the debug log level are applied only when isDebug is true.
                config = config.openDebugMode().setLogLevel(TikTokBusinessSdk.LogLevel.DEBUG);
            }

            TikTokBusinessSdk.initializeSdk(config);
            return true;
        }
        catch(Throwable t) {
            Log.e(TAG, "initialize failed", t);
            return false;
        }
    }

    public static void identify(String externalId) {
        try {
            // Only the external id is passed; the other three identity fields are null.
            TikTokBusinessSdk.identify(externalId, null, null, null);
        }
        catch(Throwable t) {
            Log.e(TAG, "identify failed", t);
        }
    }

    public static void trackAchieveLevel(int number) {
        try {
            // The level goes out as the custom property "level_number" on the achieve-level event.
            TTBaseEvent event =
                    TTBaseEvent.newBuilder(EventName.ACHIEVE_LEVEL.toString())
                            .addProperty(LevelProperty, number)
                            .build();

            TikTokBusinessSdk.trackTTEvent(event);
        }
        catch(Throwable t) {
            Log.e(TAG, "trackAchieveLevel failed", t);
        }
    }

    public static void trackCheckout(String currency, double value, String productId) {
        try {
            TikTokBusinessSdk.trackTTEvent(buildContentsEvent(TTCheckoutEvent.newBuilder(), currency, value, productId));
        }
        catch(Throwable t) {
            Log.e(TAG, "trackCheckout failed", t);
        }
    }

    public static void trackPurchase(String currency, double value, String productId) {
        try {
            TikTokBusinessSdk.trackTTEvent(buildContentsEvent(TTPurchaseEvent.newBuilder(), currency, value, productId));
        }
        catch(Throwable t) {
            Log.e(TAG, "trackPurchase failed", t);
        }
    }

    /**
     * value serves as both the event value and the single item's price cast to float, with
     * quantity 1, and productId serves as both content ids; for example trackPurchase("USD", 4.99,
     * "gems_100") sends value 4.99 and one item gems_100 priced 4.99f.
     */
    private static TTBaseEvent buildContentsEvent(TTContentsEvent.Builder builder, String currency, double value, String productId) {
        builder.setValue(value);
        builder.setContentId(productId);
        builder.setContentType(ContentType);
        builder.setContents(TTContentParams.newBuilder().setContentId(productId).setPrice((float)value).setQuantity(1).build());

        try {
            // valueOf matches the enum constant name exactly and case-sensitively, so a lowercase
            // code such as "usd" throws and takes the fallback below.
            TTContentsEventConstants.Currency iso = TTContentsEventConstants.Currency.valueOf(currency);
            builder.setCurrency(iso);
        }
        catch(Throwable t) {
            // Unknown currency codes are sent as a plain property
            builder.addProperty("currency", currency);
        }

        return builder.build();
    }
}
