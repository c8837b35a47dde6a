/*
 * The plugin's static entry point. Unity and the plugin's native half call the public methods;
 * each one that touches a player posts to the shared player handler, whose looper thread builds
 * and drives every RvpPlayer, kept by its id. The cache is made on first use. The four native
 * methods belong to the native half, which registers them itself, so no library is loaded here.
 */
package com.obsalia.royal.video;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Surface;

import androidx.media3.datasource.DefaultHttpDataSource;

/** Static entry points and the state every player and the cache share. */
public final class RoyalVideo {

    private static Context context;
    private static Handler playerHandler;
    private static RvpCache cache;
    private static DefaultHttpDataSource.Factory httpFactory;
    /** True until the app says otherwise. */
    private static volatile boolean foreground = true;

    /** Players by id; touched only on the player handler's thread. */
    private static final SparseArray<RvpPlayer> players = new SparseArray<>();

    private RoyalVideo() {}

    /** Keeps the application context; call first. */
    public static void init(Context context) {
        RoyalVideo.context = context.getApplicationContext();
    }

    /**
     * Opens a player under {@code id} on a local path or file: URI, a streamed URL, or with mode
     * 1 a cached HLS URL. Nothing is prepared until setSurface.
     */
    public static void open(int id, String url, int mode, boolean muted, String subtitleName,
                            float maxBufferSeconds) {
        playerHandler().post(() -> {
            try {
                players.put(id, new RvpPlayer(id, url, mode, muted, subtitleName, maxBufferSeconds));
            } catch (Throwable t) {
                nativeSetError(id, RvpPlayer.ERROR_UNKNOWN, RvpPlayer.utf8(String.valueOf(t)), false);
            }
        });
    }

    public static void setSurface(int id, Surface surface) {
        withPlayer(id, player -> player.setSurface(surface));
    }

    public static void setWantsPlaying(int id, boolean wanted) {
        withPlayer(id, player -> player.setWantsPlaying(wanted));
    }

    public static void setMuted(int id, boolean muted) {
        withPlayer(id, player -> player.setMuted(muted));
    }

    /** A null or empty name turns subtitles off. */
    public static void setSubtitle(int id, String name) {
        withPlayer(id, player -> player.setSubtitle(name));
    }

    public static void release(int id) {
        withPlayer(id, player -> {
            players.remove(id);
            player.release();
        });
    }

    /** Runs call on the player handler's thread with id's player; an unknown id does nothing. */
    private static void withPlayer(int id, PlayerCall call) {
        playerHandler().post(() -> {
            RvpPlayer player = players.get(id);
            if (player != null) call.run(player);
        });
    }

    private interface PlayerCall { void run(RvpPlayer player); }

    /** Downloads url's HLS stream with the named subtitle into the cache. */
    public static void prefetch(String url, String subtitleName) {
        cache().prefetch(url, subtitleName);
    }

    public static void remove(String url) {
        cache().remove(url);
    }

    public static void removeAllExcept(String url) {
        cache().removeAllExcept(url);
    }

    /** Downloads pause in the background and resume in the foreground. */
    public static void setForeground(boolean active) {
        foreground = active;
        cache().setForegroundLater(active);
    }

    static Context context() {
        return context;
    }

    static synchronized Handler playerHandler() {
        if (playerHandler == null) {
            playerHandler = new Handler(RvpThreads.looper("RoyalVideoPlayer", null).getLooper());
        }
        return playerHandler;
    }

    static synchronized RvpCache cache() {
        if (cache == null) cache = new RvpCache(context);
        return cache;
    }

    static synchronized DefaultHttpDataSource.Factory httpFactory() {
        if (httpFactory == null) {
            httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(RvpHttp.USER_AGENT)
                    .setConnectTimeoutMs(RvpHttp.CONNECT_TIMEOUT_MS)
                    .setReadTimeoutMs(RvpHttp.READ_TIMEOUT_MS)
                    .setAllowCrossProtocolRedirects(true);
        }
        return httpFactory;
    }

    static boolean isForeground() {
        return foreground;
    }

    // Implemented by the native half.
    static native void nativeCacheInfo(String url, int status, float fraction, double downloadedSec,
                                       double durationSec, float rate, long bytes, long lastProgressMs);

    static native void nativeUpdate(int id, int state, int width, int height, double duration,
                                    double position, double buffered, boolean playing);

    static native void nativeSetError(int id, int code, byte[] message, boolean wasReady);

    static native void nativeSetSubtitle(int id, byte[] text);
}
