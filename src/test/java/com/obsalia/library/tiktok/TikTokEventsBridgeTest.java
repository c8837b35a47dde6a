package com.obsalia.library.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Unity's static calls, and what the SDK is handed. */
@RunWith(RobolectricTestRunner.class)
public class TikTokEventsBridgeTest {

    private static List<String> sdkLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TikTokBusinessSdk")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void initializeNeedsTheCurrentActivity() {
        UnityPlayer.currentActivity = null;
        assertFalse(TikTokEventsBridge.initialize("app", "tt1", "token", true));
        assertTrue(sdkLog().isEmpty());

        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertTrue(TikTokEventsBridge.initialize("app", "tt1", "token", true));
        assertTrue(TikTokEventsBridge.initialize("app", "tt1", "token", false));
        TikTokEventsBridge.identify("player-42");
        assertEquals(Arrays.asList(
                "initializeSdk accessToken=token appId=app ttAppId=tt1 disableAutoIapTrack openDebugMode logLevel=DEBUG",
                "initializeSdk accessToken=token appId=app ttAppId=tt1 disableAutoIapTrack",
                "identify player-42 null null null"), sdkLog());
    }

    @Test
    public void eachTrackCallSendsItsEvent() {
        TikTokEventsBridge.trackAchieveLevel(7);
        TikTokEventsBridge.trackCheckout("USD", 4.99, "gems_100");
        TikTokEventsBridge.trackPurchase("usd", 0.99, "coins_10");
        assertEquals(Arrays.asList(
                "trackTTEvent AchieveLevel {level_number=7}",
                "trackTTEvent Checkout {value=4.99, content_id=gems_100, content_type=product,"
                        + " contents=[{content_id=gems_100, price=4.99, quantity=1}], currency=USD}",
                "trackTTEvent Purchase {value=0.99, content_id=coins_10, content_type=product,"
                        + " contents=[{content_id=coins_10, price=0.99, quantity=1}], currency=usd}"), sdkLog());
    }
}
