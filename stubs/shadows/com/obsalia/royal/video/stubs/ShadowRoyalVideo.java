// Stand-in for the video plugin's native half (a native library that is not here, and that
// registers RoyalVideo's native methods itself): a Robolectric shadow of RoyalVideo whose four
// native callbacks log what they are handed, byte[] as UTF-8 text, under the plugin's own tag
// "RoyalVideo", each message starting with the callback's name.
package com.obsalia.royal.video.stubs;

import android.util.Log;

import com.obsalia.royal.video.RoyalVideo;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RoyalVideo.class)
public class ShadowRoyalVideo {
    public static final String TAG = "RoyalVideo";

    @Implementation
    protected static void nativeCacheInfo(String url, int status, float fraction, double downloadedSec,
                                          double durationSec, float rate, long bytes, long lastProgressMs) {
        Log.i(TAG, "nativeCacheInfo(" + url + ", " + status + ", " + fraction + ", " + downloadedSec + ", "
                + durationSec + ", " + rate + ", " + bytes + ", " + lastProgressMs + ")");
    }

    @Implementation
    protected static void nativeUpdate(int id, int state, int width, int height, double duration,
                                       double position, double buffered, boolean playing) {
        Log.i(TAG, "nativeUpdate(" + id + ", " + state + ", " + width + ", " + height + ", " + duration
                + ", " + position + ", " + buffered + ", " + playing + ")");
    }

    @Implementation
    protected static void nativeSetError(int id, int code, byte[] message, boolean wasReady) {
        Log.i(TAG, "nativeSetError(" + id + ", " + code + ", " + text(message) + ", " + wasReady + ")");
    }

    @Implementation
    protected static void nativeSetSubtitle(int id, byte[] text) {
        Log.i(TAG, "nativeSetSubtitle(" + id + ", " + text(text) + ")");
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
