// Stand-in for the TikTok Business SDK's entry class (not served): it logs the config it is
// started with, the identity and each event it is asked to send.
package com.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.appevents.base.TTBaseEvent;

/**
 * Unlike the real SDK, nothing here reaches TikTok's servers: each call only writes one Log.i
 * line, and TTConfig just collects its settings as text.
 */
public class TikTokBusinessSdk {
    private static final String TAG = "TikTokBusinessSdk";

    public enum LogLevel { DEBUG }

    public static class TTConfig {
        private final StringBuilder settings = new StringBuilder();

        public TTConfig(Context context, String accessToken) {
            settings.append("accessToken=").append(accessToken);
        }

        private TTConfig add(String setting) {
            settings.append(' ').append(setting);
            return this;
        }

        public TTConfig setAppId(String appId) { return add("appId=" + appId); }
        public TTConfig setTTAppId(String ttAppId) { return add("ttAppId=" + ttAppId); }
        public TTConfig disableAutoIapTrack() { return add("disableAutoIapTrack"); }
        public TTConfig openDebugMode() { return add("openDebugMode"); }
        public TTConfig setLogLevel(LogLevel level) { return add("logLevel=" + level); }
    }

    public static void initializeSdk(TTConfig config) {
        Log.i(TAG, "initializeSdk " + config.settings);
    }

    public static void identify(String externalId, String externalUserName, String phoneNumber, String email) {
        Log.i(TAG, "identify " + externalId + " " + externalUserName + " " + phoneNumber + " " + email);
    }

    public static void trackTTEvent(TTBaseEvent event) {
        Log.i(TAG, "trackTTEvent " + event.eventName + " " + event.properties);
    }
}
