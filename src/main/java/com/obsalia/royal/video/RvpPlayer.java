/*
 * Plays one video through an ExoPlayer and reports its state, subtitle text and errors to native
 * code under its id. The constructor picks a reader (local file, the disk cache through a lease
 * for cached HLS, or plain HTTP), sizes the load control and builds the player on the shared
 * player handler's looper. It then starts a tick that every TICK_MS checks for a stalled local
 * file, recomputes loadsMayWait and pushes any changed state. Nothing is prepared until setSurface
 * is first called. Errors go through up to three kinds of retry before fail. release stops the
 * tick and frees the player, the surface and the lease.
 */
package com.obsalia.royal.video;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One video: an ExoPlayer, optionally reading through the on-disk cache, with
 * its subtitle selection and its state pushed to the native side whenever it
 * changes.
 */
final class RvpPlayer implements Player.Listener {

    /**
     * State codes sent in nativeUpdate. currentState checks for them in this order: failed, no
     * player, ended, never ready, playing, buffering while play is wanted, and last paused or
     * ready.
     */
    static final int STATE_OPENING = 1;
    static final int STATE_READY = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_PAUSED = 4;
    static final int STATE_BUFFERING = 5;
    static final int STATE_ENDED = 6;
    static final int STATE_FAILED = 7;

    /**
     * Any other mode value means streaming: no cache lease, a 30 s default forward buffer and a
     * byte target taken from the heap.
     */
    static final int MODE_CACHED = 1;

    /**
     * Error codes passed to nativeSetError. mapError derives them, and fail removes cached files
     * for the decode, unsupported and source-not-found codes.
     */
    static final int ERROR_NETWORK = 1;
    static final int ERROR_SOURCE_NOT_FOUND = 2;
    static final int ERROR_DECODE = 3;
    static final int ERROR_UNSUPPORTED = 4;
    static final int ERROR_UNKNOWN = 99;

    /** How often the state is pushed. ExoPlayer has no event for the buffered position. */
    private static final long TICK_MS = 200;

    /** Buffered this close to the end counts as loaded to the end. */
    private static final long LOADED_TO_END_MS = 500;

    /** Delay before a deferred prepare after an error. */
    private static final long RETRY_DELAY_MS = 500;

    /** Byte target of the load control in cached mode. */
    private static final int CACHED_TARGET_BUFFER_BYTES = 32 * 1024 * 1024;

    /** Upper bound of the streaming byte target, which is otherwise a share of the heap. */
    private static final int STREAM_TARGET_BUFFER_BYTES = 144179200;
    /**
     * Worked: with a maxMemory of 268435456 bytes, 0.40 gives 107374182, which lies between the
     * cached floor and STREAM_TARGET_BUFFER_BYTES and is used as is.
     */
    private static final float STREAM_HEAP_SHARE = 0.40f;

    /**
     * Buffered-ahead thresholds for loadsMayWait: the LOW ones keep it set
     * once it is, the AHEAD ones are needed to set it.
     */
    private static final long WAIT_LOW_PLAYING_MS = 2000;
    /**
     * Worked: while playing, the flag is set once 5000 ms are buffered ahead and cleared only when
     * that falls under 2000 ms.
     */
    private static final long WAIT_AHEAD_PLAYING_MS = 5000;
    private static final long WAIT_LOW_PAUSED_MS = 500;
    private static final long WAIT_AHEAD_PAUSED_MS = 1000;

    /** How long a local file may buffer with everything buffered before it gets a seek. */
    private static final long STUCK_AT_BUFFERED_END_MS = 1000;

    /** Retries allowed over the life of the player. */
    private static final int MAX_RECOVERIES = 5;

    /** Errors further apart than this start a new incident. */
    private static final long INCIDENT_WINDOW_MS = 30000;

    /**
     * Passed to DefaultLoadErrorHandlingPolicy as its minimum loadable retry count, for the loads
     * that are retried at all.
     */
    private static final int LOAD_RETRY_COUNT = 3;

    /** No retries for local read failures, nor for client errors that a retry cannot help. */
    private static final DefaultLoadErrorHandlingPolicy LOAD_ERRORS =
            new DefaultLoadErrorHandlingPolicy(LOAD_RETRY_COUNT) {
        // Returning C.TIME_UNSET means ExoPlayer does not retry the load, so the error surfaces to
        // onPlayerError.
        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
            try {
                // A missing or unreadable local file is not retried.
                if (isLocalReadFailure(info.exception)) return C.TIME_UNSET;
                if (info.exception instanceof HttpDataSource.InvalidResponseCodeException) {
                    // Worked: 404 and 403 get no retry, while 408 and 429 fall through to the
                    // default delay.
                    int responseCode =
                            ((HttpDataSource.InvalidResponseCodeException) info.exception).responseCode;
                    // 408 and 429 are the only client errors that mean "again in a moment".
                    if (responseCode >= 400 && responseCode < 500
                            && responseCode != 408 && responseCode != 429) {
                        return C.TIME_UNSET;
                    }
                }
                // Everything else, such as 5xx responses and other network failures, gets the
                // parent policy's delay.
                return super.getRetryDelayMsFor(info);
            } catch (RuntimeException e) {
                // A throw while classifying counts as not retryable, so it never escapes into the
                // loader.
                return C.TIME_UNSET;
            }
        }
    };

    /** Only hardware video decoders, unless there are none. */
    private static final MediaCodecSelector HARDWARE_VIDEO = (mimeType, forSecure, forTunneling) -> {
        // Non-video types keep the full default list.
        List<MediaCodecInfo> all = MediaCodecSelector.DEFAULT.getDecoderInfos(
                mimeType, forSecure, forTunneling);
        if (!MimeTypes.isVideo(mimeType)) return all;

        List<MediaCodecInfo> hardware = new ArrayList<>(all.size());
        for (MediaCodecInfo decoder : all) if (decoder.hardwareAccelerated) hardware.add(decoder);
        // Worked: a type with only a software decoder gets the full list back, so playback still
        // finds a decoder; with both kinds, only the hardware ones remain, in their original
        // order.
        return hardware.isEmpty() ? all : hardware;
    };

    /**
     * Keys every native call made by this player.
     */
    private final int id;
    private final String url;
    /**
     * Used as both the minimum and the maximum buffer of the load control; never below 2500 ms.
     */
    private final int forwardBufferMs;
    private final int targetBufferBytes;
    /**
     * Both flags are derived from the url once, in the constructor.
     */
    private final boolean isLocalFile;
    private final boolean isHls;

    /** Only held for a cached HLS stream. */
    private final RvpCache.Lease lease;

    /**
     * The player is built on this handler's looper, so listener callbacks run on it, as do tick
     * and prepareAgain.
     */
    private final Handler handler;
    /**
     * Reposts itself every TICK_MS until release.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // After release the tick stops reposting; release also removes any pending post.
            if (released) return;
            try {
                checkStuckAtEnd();
                updateLoadsMayWait();
                push();
            } catch (Throwable e) {
                // A throw here fails the player. The tick still reposts afterwards, but push then
                // returns at once.
                failInternal("timer", e);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Null before buildPlayer returns and after releasePlayer, so every use checks it.
     */
    private ExoPlayer player;

    /** The Surface the video is drawn into; owned here and released when replaced. */
    private Surface surface;

    /**
     * Stored so that buildPlayer starts the player with the current wish.
     */
    private boolean wantsPlaying;
    private boolean muted;
    /**
     * Volatile because canWait reads it from the data sources the player creates, which ExoPlayer
     * runs on its loading threads.
     */
    private volatile boolean loadsMayWait;
    /**
     * Null means no subtitles; compared to track labels ignoring case.
     */
    private String subtitleName;

    /**
     * Subtitle loads that failed, by URI, so that a playback error caused by
     * one of them only costs the subtitles.
     */
    private final Set<Uri> failedSubtitleLoads = new HashSet<>();
    /**
     * Compared by identity in isSubtitleFailure against the cause of a playback error.
     */
    private IOException lastSubtitleLoadError;
    /**
     * Forces the text track off after retryWithoutSubtitles, until setSubtitle picks a different
     * name.
     */
    private boolean subtitlesDisabledByError;

    /** The subtitle text last handed to the native side, or the empty string. */
    private String subtitleText = "";

    /**
     * Never cleared; once set, most entry points do nothing.
     */
    private boolean released;
    /**
     * Once set, push returns early, so the native side learns of the failure only through
     * nativeSetError.
     */
    private boolean failed;

    /** Playing was reached at least once; before it, "ready" is how opening ends. */
    private boolean hasPlayed;

    /** A decoder failure gets one delayed prepare per incident. */
    private boolean retriedHardwareDecoder;

    /** An audio track or runtime failure gets one prepare per incident. */
    private boolean retriedRuntimeError;

    /** Time of the last player error. */
    private long lastErrorRealtimeMs;

    /** Whether the current incident began after the player had been ready. */
    private boolean incidentWhileReady;

    /**
     * Idle is skipped because the player goes idle on an error, and onPlayerError needs the state
     * from before it.
     */
    private int lastPlaybackState = Player.STATE_IDLE;

    /** Retries made so far, counted against MAX_RECOVERIES. */
    private int recoveries;

    /** Set once preparing has been asked for. */
    private boolean prepareRequested;

    /**
     * Uptime when the stall was first seen, or 0 while not stuck.
     */
    private long stuckSince;
    /**
     * Limits the nudge in checkStuckAtEnd to one seek over the life of the player.
     */
    private boolean stuckSeekDone;

    // Last values pushed, so an unchanged player calls nothing.
    private int sentState = -1;
    /**
     * The -1 values differ from anything real, so the first push always sends.
     */
    private int sentWidth = -1;
    private int sentHeight = -1;
    private boolean sentPlaying;
    private double sentDuration = -1.0;
    private double sentPosition = -1.0;
    private double sentBuffered = -1.0;

    /**
     * Zero until the first video size with both sides above zero.
     */
    private int width;
    private int height;

    /**
     * The url is either a local path or file: URI, or a network URL. A maxBufferSeconds of zero or
     * less selects the default for the mode.
     */
    RvpPlayer(int id, String url, int mode, boolean muted, String subtitleName, float maxBufferSeconds) {
        this.id = id;
        this.url = url;
        this.muted = muted;
        this.subtitleName = emptyToNull(subtitleName);
        // All player work, timers and callbacks use this shared handler.
        handler = RoyalVideo.playerHandler();

        // An absolute path or a file: URI is local; anything else is read over the network.
        isLocalFile = url.startsWith("/") || url.startsWith("file:");
        // HLS only when the URI path, without its query, ends in .m3u8 ignoring case; local files
        // are never HLS.
        isHls = !isLocalFile && Uri.parse(url).getPath() != null
                && Uri.parse(url).getPath().toLowerCase().endsWith(".m3u8");

        // Worked: 0 in cached mode gives 15 s, so 15000 ms; a request of 1.2 s gives 1200 ms,
        // which is raised to 2500.
        float bufferSeconds = maxBufferSeconds > 0f ? maxBufferSeconds : (mode == MODE_CACHED ? 15f : 30f);
        forwardBufferMs = Math.max(2500, Math.round(bufferSeconds * 1000));
        targetBufferBytes = mode == MODE_CACHED ? CACHED_TARGET_BUFFER_BYTES : streamTargetBufferBytes();

        // Cached progressive streams get no lease; only their byte target differs from streaming.
        lease = (mode == MODE_CACHED && isHls)
                ? RoyalVideo.cache().acquire(url, this.subtitleName) : null;

        try {
            // Built here, but prepared only once setSurface supplies a surface.
            player = buildPlayer();
            handler.post(tick);
        } catch (Throwable e) {
            // On a failed build the player, if any, and the lease are freed before the rethrow,
            // since the caller gets no object to release.
            releasePlayer();
            if (lease != null) try { lease.release(); } catch (Throwable ignored) {}
            throw e;
        }
    }

    /**
     * Clears any text override, then either enables text with an override on the matching group or
     * disables the text type. A name with no matching group disables it as well.
     */
    private void applySubtitleSelection() {
        if (player == null) return;
        TrackSelectionParameters before = player.getTrackSelectionParameters();
        TrackSelectionParameters.Builder builder = before.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT);

        // subtitlesDisabledByError forces the disabled branch even when a matching group exists.
        Tracks.Group text = subtitleName != null && !subtitlesDisabledByError
                ? findTextGroup(player.getCurrentTracks(), subtitleName) : null;
        if (text != null) {
            // The override picks the track whose label matched.
            int track = 0;
            while (!subtitleName.equalsIgnoreCase(text.getTrackFormat(track).label)) track++;
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .addOverride(new TrackSelectionOverride(text.getMediaTrackGroup(), track));
        } else {
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        }

        // Only set when it differs, since this runs on every track change.
        TrackSelectionParameters after = builder.build();
        // The equals check avoids handing the player new parameters, and a new track selection,
        // when nothing changed.
        if (!after.equals(before)) player.setTrackSelectionParameters(after);
    }

    /** The text group with a track labelled with the given name, ignoring case. */
    private static Tracks.Group findTextGroup(Tracks tracks, String name) {
        // Returns the first text group holding any track whose label matches. Tracks without a
        // label never match.
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                String label = group.getTrackFormat(i).label;
                if (label != null && label.equalsIgnoreCase(name)) return group;
            }
        }
        return null;
    }

    /**
     * Builds the source for the url: a local file reader, the cache-backed reader when a lease is
     * held, or the shared HTTP factory.
     */
    private MediaSource buildMediaSource() {
        // A bare path becomes a file URI; file: and network URLs are parsed as given.
        MediaItem item = MediaItem.fromUri(isLocalFile && url.startsWith("/")
                ? Uri.fromFile(new File(url)) : Uri.parse(url));

        DataSource.Factory upstream;
        if (isLocalFile) {
            upstream = new DefaultDataSource.Factory(RoyalVideo.context());
        } else if (lease != null) {
            // The lease's route and the cache are shared by every data source this factory makes.
            RvpCache.Route route = lease.route;
            HttpDataSource.Factory http = RoyalVideo.httpFactory();

            // Whether a read may wait for data that isn't there yet is per player.
            RvpCachedDataSource.Patience patience =
                    new RvpCachedDataSource.Patience() {
                @Override
                public boolean canWait() {
                    return loadsMayWait;
                }
            };
            // Each createDataSource call builds a fresh RvpCachedDataSource over its own HTTP data
            // source.
            upstream = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return new RvpCachedDataSource(route, http.createDataSource(),
                            RoyalVideo.cache(), patience);
                }
            };
        } else {
            // Uncached network streams read straight from the shared HTTP factory.
            upstream = RoyalVideo.httpFactory();
        }

        if (isHls) {
            // Chunkless preparation lets HLS prepare from the multivariant playlist without first
            // loading media segments when the playlist lists enough format detail.
            return new HlsMediaSource.Factory(upstream).setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(LOAD_ERRORS).createMediaSource(item);
        }
        // Everything that isn't HLS, local or remote, is read as progressive media; both kinds use
        // LOAD_ERRORS.
        return new ProgressiveMediaSource.Factory(upstream)
                .setLoadErrorHandlingPolicy(LOAD_ERRORS).createMediaSource(item);
    }

    private ExoPlayer buildPlayer() {
        // With decoder fallback, ExoPlayer can try the next decoder in HARDWARE_VIDEO's list when
        // one fails to initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(RoyalVideo.context())
                .setEnableDecoderFallback(true)
                // Hardware only (see HARDWARE_VIDEO).
                .setMediaCodecSelector(HARDWARE_VIDEO)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                .forceEnableMediaCodecAsynchronousQueueing();

        // Playback may start and resume with 0 ms buffered. With time not preferred over size,
        // loading stops at targetBufferBytes even before forwardBufferMs is reached.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(forwardBufferMs, forwardBufferMs, 0, 0)
                .setTargetBufferBytes(targetBufferBytes)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        // The false passed with these attributes means this player does not take part in audio
        // focus handling.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();

        // Wake mode none and no pause on noisy audio; the application looper is the player
        // handler's.
        ExoPlayer p = new ExoPlayer.Builder(RoyalVideo.context(), renderers)
                .setLooper(handler.getLooper())
                .setLoadControl(loadControl)
                .setAudioAttributes(attributes, false)
                .setHandleAudioBecomingNoisy(false)
                .setWakeMode(C.WAKE_MODE_NONE)
                .build();

        // The player is configured and given its source here but not prepared; prepare() does that
        // later.
        try {
            p.addListener(this);
            p.addAnalyticsListener(analytics);
            p.setVolume(muted ? 0f : 1f);
            p.setPlayWhenReady(wantsPlaying);
            // No subtitle track until the tracks are known and one is picked.
            p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            p.setMediaSource(buildMediaSource());
            // Normally null, since the constructor runs before setSurface can be called.
            if (surface != null) p.setVideoSurface(surface);
            return p;
        } catch (Throwable e) {
            // The caller never gets this player, so it is released here.
            try { p.release(); } catch (Throwable ignored) {}
            throw e;
        }
    }

    /** Logs decoder setup, counts audio underruns and records failed subtitle loads. */
    private final AnalyticsListener analytics = new AnalyticsListener() {
        // Errors in these analytics callbacks are only logged and never fail the player.
        private void logOnly(String what, Throwable e) {
            Log.w("RoyalVideo", "Player " + id + ": " + what + " failed: " + e);
        }

        @Override
        public void onAudioUnderrun(EventTime eventTime, int bufferSize,
                                    long bufferSizeMs, long elapsedSinceLastFeedMs) {
            try {
                // The total is only read by logFrameCounters when the player is released.
                audioUnderruns++;
            } catch (Throwable e) {
                logOnly("onAudioUnderrun", e);
            }
        }

        @Override
        public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo,
                                MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            try {
                // Only subtitle loads are recorded; other load errors reach onPlayerError through
                // the usual path if they become fatal.
                if (!isSubtitleLoad(loadEventInfo, mediaLoadData)) return;
                // The URI and the exception object are kept so that isSubtitleFailure can match
                // them against a later playback error.
                failedSubtitleLoads.add(loadEventInfo.dataSpec.uri);
                lastSubtitleLoadError = error;
            } catch (Throwable e) {
                logOnly("onLoadError", e);
            }
        }

        @Override
        public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                              long initializedTimestampMs, long initializationDurationMs) {
            try {
                Log.i("RoyalVideo", "Player " + id + ": video decoder "
                        + decoderName + ", init " + initializationDurationMs + " ms");
            } catch (Throwable e) {
                logOnly("onVideoDecoderInitialized", e);
            }
        }
    };

    private int audioUnderruns;

    /**
     * Called from releasePlayer before release. ensureUpdated brings the counters up to date
     * before they are read.
     */
    private void logFrameCounters(ExoPlayer p) {
        DecoderCounters c = p.getVideoDecoderCounters();
        // Null when no video decoder was enabled.
        if (c == null) return;
        c.ensureUpdated();
        Log.i("RoyalVideo", "Player " + id + ": video frames rendered " + c.renderedOutputBufferCount
                + ", dropped " + c.droppedBufferCount + " (max " + c.maxConsecutiveDroppedBufferCount
                + " in a row), skipped " + c.skippedOutputBufferCount
                + ", audio underruns " + audioUnderruns);
    }

    /** A text track load, or a load of one of the HLS manifest's subtitle renditions. */
    private boolean isSubtitleLoad(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // A load whose track type isn't text still counts when its URI is one of the subtitle
        // renditions in the current HLS multivariant playlist.
        if (mediaLoadData.trackType == C.TRACK_TYPE_TEXT) return true;

        // Before a manifest is loaded, or for a non-HLS source, only the track type test can
        // match.
        Object manifest = player != null ? player.getCurrentManifest() : null;
        if (!(manifest instanceof HlsManifest)) return false;

        for (HlsMultivariantPlaylist.Rendition rendition
                : ((HlsManifest) manifest).multivariantPlaylist.subtitles) {
            if (rendition.url != null && rendition.url.equals(loadEventInfo.dataSpec.uri)) return true;
        }
        return false;
    }

    /**
     * Joins the non-empty cue texts with newlines. Only the characters are passed on, not styling.
     * An empty group clears the text on the native side.
     */
    @Override
    public void onCues(CueGroup cueGroup) {
        try {
            StringBuilder text = new StringBuilder();
            for (Cue cue : cueGroup.cues) {
                if (cue.text == null || cue.text.length() == 0) continue;
                if (text.length() > 0) text.append('\n');
                text.append(cue.text);
            }
            setSubtitleText(text.toString());
        } catch (Throwable e) {
            failInternal("onCues", e);
        }
    }

    /**
     * Maps ExoPlayer's state and the flags of this class to one STATE_ code.
     */
    private int currentState() {
        if (failed) return STATE_FAILED;
        if (player == null) return STATE_OPENING;
        int playerState = player.getPlaybackState();
        if (playerState == Player.STATE_ENDED) return STATE_ENDED;
        // Before the first READY, buffering and idle both report opening; ENDED is checked first
        // and is reported even then.
        if (!prepared) return STATE_OPENING;
        if (player.isPlaying()) return STATE_PLAYING;
        // Buffering while paused reports paused or ready, not buffering.
        if (playerState == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
            return STATE_BUFFERING;
        }
        // Worked: ready but not playing gives READY before the first play and PAUSED after it,
        // since hasPlayed never clears.
        return hasPlayed
                ? STATE_PAUSED
                : STATE_READY;
    }

    /** Set once the player first became ready. */
    private boolean prepared;

    /**
     * Produces the error code name and message, then up to three causes by simple class name and
     * message, joined by " | ".
     */
    private static String describe(PlaybackException e) {
        StringBuilder description = new StringBuilder(e.getErrorCodeName());
        if (e.getMessage() != null) description.append(": ").append(e.getMessage());

        Throwable cause = e.getCause();
        for (int i = 0; cause != null && i < 3; i++, cause = cause.getCause()) {
            description.append(" | ").append(cause.getClass().getSimpleName());
            if (cause.getMessage() != null) description.append(": ").append(cause.getMessage());
        }
        return description.toString();
    }

    /**
     * Null and the empty string both mean no subtitle.
     */
    private static String emptyToNull(String name) {
        return name == null || name.isEmpty() ? null : name;
    }

    /** Turns a throw in a callback or the timer into a failure of this player. */
    private void failInternal(String where, Throwable e) {
        // Anything thrown while logging or failing is swallowed, since this runs inside the catch
        // blocks of callbacks and the tick.
        try {
            Log.e("RoyalVideo", "Player " + id + ": " + where + " failed", e);
            // The two-argument fail reports wasReady as true.
            fail(ERROR_UNKNOWN, "Internal error in " + where + ": " + e);
        } catch (Throwable ignored) {
        }
    }

    /**
     * True for a FileDataSourceException itself, or for a FileNotFoundException anywhere in the
     * first five links of the chain, starting with e.
     */
    private static boolean isLocalReadFailure(IOException e) {
        Throwable t = e;
        if (t instanceof FileDataSource.FileDataSourceException) return true;
        for (int i = 0; t != null && i < 5; i++, t = t.getCause()) {
            if (t instanceof FileNotFoundException) return true;
        }
        return false;
    }

    /**
     * Decides whether retryDecoder may treat an error as a decoder failure.
     */
    private static boolean isDecoderFailure(PlaybackException e) {
        int code = e.errorCode;
        // Any decoding error except a format the decoder does not take.
        if (code >= 4000 && code < 5000) {
            return code != PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED;
        }
        // For unspecified and runtime check errors, up to five causes are searched for a
        // CodecException or a stack frame in a class whose name starts with
        // android.media.MediaCodec.
        if (code == PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK
                // Unspecified or runtime check errors count when MediaCodec is in the cause chain.
                || code == PlaybackException.ERROR_CODE_UNSPECIFIED) {
            Throwable t = e.getCause();
            for (int i = 0; t != null && i < 5; i++, t = t.getCause()) {
                if (t instanceof android.media.MediaCodec.CodecException) return true;
                for (StackTraceElement frame : t.getStackTrace()) {
                    if (frame.getClassName().startsWith("android.media.MediaCodec")) return true;
                }
            }
        }
        return false;
    }

    /** Errors below the audio track range, except for an audio renderer's format. */
    private static boolean isVideoDecoderError(PlaybackException e) {
        // Codes from 5000 up and decoder query failures are never video decoder errors.
        if (e.errorCode >= 5000
                || e.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED) {
            return false;
        }
        if (e instanceof ExoPlaybackException) {
            ExoPlaybackException ep = (ExoPlaybackException) e;
            // A renderer error with a known format counts as video only when its sample type isn't
            // audio; any other error in range counts as video.
            if (ep.type == ExoPlaybackException.TYPE_RENDERER && ep.rendererFormat != null) {
                return !MimeTypes.isAudio(ep.rendererFormat.sampleMimeType);
            }
        }
        return true;
    }

    /**
     * One delayed prepare per incident, counted in recoveries. Failures that exceed the decoder's
     * capabilities are not retried.
     */
    private boolean retryDecoder(PlaybackException e) {
        if (retriedHardwareDecoder || released || player == null
                || !isDecoderFailure(e)
                || e.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES) {
            return false;
        }
        recoveries++;
        retriedHardwareDecoder = true;
        Log.w("RoyalVideo", "Player " + id + ": decoder failed ("
                + e.getErrorCodeName() + "), retrying");
        // The prepare runs RETRY_DELAY_MS later through prepareAgain, not inside this error
        // callback.
        handler.postDelayed(prepareAgain, RETRY_DELAY_MS);
        return true;
    }

    /**
     * Rechecks its conditions because release or fail may have happened during the delay; without
     * a prepare request there is nothing to redo.
     */
    private final Runnable prepareAgain = new Runnable() {
        @Override
        public void run() {
            try {
                if (released || failed || player == null || !prepareRequested) return;
                player.prepare();
            } catch (Throwable e) {
                failInternal("delayed retry", e);
            }
        }
    };

    /** One more prepare for an audio track error or an unspecified, timeout or runtime check error. */
    private boolean retryRuntimeError(PlaybackException e) {
        // Covers audio track init or write failures and unspecified, timeout and runtime check
        // errors, once per incident.
        int code = e.errorCode;
        boolean audioTrackError = code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED;
        if (retriedRuntimeError || released || player == null) return false;
        // Errors that isDecoderFailure accepts belong to retryDecoder; if it already declined
        // them, they are not retried here either.
        if (isDecoderFailure(e)) return false;

        if (!audioTrackError
                && code != PlaybackException.ERROR_CODE_UNSPECIFIED
                && code != PlaybackException.ERROR_CODE_TIMEOUT
                && code != PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK) return false;
        recoveries++;
        retriedRuntimeError = true;
        Log.w("RoyalVideo", "Player " + id + ": playback error ("
                + e.getErrorCodeName() + "), preparing again");
        // Audio track errors wait RETRY_DELAY_MS before the prepare; the others prepare at once.
        if (audioTrackError) handler.postDelayed(prepareAgain, RETRY_DELAY_MS);
        else player.prepare();
        return true;
    }

    /**
     * Never reset, so subtitles get this retry once over the life of the player.
     */
    private boolean retriedWithoutSubtitles;

    /**
     * True when the cause is the very exception last recorded for a subtitle load, or an HTTP
     * error for a URI recorded as a failed subtitle load.
     */
    private boolean isSubtitleFailure(PlaybackException e) {
        Throwable cause = e.getCause();
        if (cause == null) return false;
        if (cause == lastSubtitleLoadError) return true;
        return cause instanceof HttpDataSource.HttpDataSourceException
                && failedSubtitleLoads.contains(
                        ((HttpDataSource.HttpDataSourceException) cause).dataSpec.uri);
    }

    /** A failure of the subtitles turns them off and prepares again, once. */
    private boolean retryWithoutSubtitles(PlaybackException e) {
        // Applies only when a subtitle was wanted and the error is matched to a subtitle load.
        if (retriedWithoutSubtitles || released || subtitleName == null || player == null
                || !isSubtitleFailure(e)) {
            return false;
        }
        retriedWithoutSubtitles = true;
        // The flag must be set before applySubtitleSelection so that it disables text, and both
        // must happen before prepare.
        subtitlesDisabledByError = true;
        Log.w("RoyalVideo", "Player " + id + ": subtitles could not be loaded ("
                + e.getErrorCodeName() + "), continuing without them");
        setSubtitleText("");
        applySubtitleSelection();
        // This retry is not counted in recoveries.
        player.prepare();
        return true;
    }

    /**
     * Stored so that buildPlayer applies the same volume; 0 when muted, 1 otherwise.
     */
    void setMuted(boolean muted) {
        this.muted = muted;
        if (player != null) player.setVolume(muted ? 0f : 1f);
    }

    /**
     * The comparison ignores case, so switching from "English" to "english" does nothing.
     */
    void setSubtitle(String name) {
        name = emptyToNull(name);
        if (name == null ? subtitleName == null : name.equalsIgnoreCase(subtitleName)) return;

        subtitleName = name;
        // A new name clears the error state so it gets a fresh try; retriedWithoutSubtitles stays
        // set, so a later subtitle failure is handled by the other paths.
        subtitlesDisabledByError = false;
        failedSubtitleLoads.clear();
        lastSubtitleLoadError = null;
        // A cached HLS stream is asked to fetch the new subtitle ahead of playback.
        if (lease != null && name != null) RoyalVideo.cache().prefetch(url, name);
        setSubtitleText("");
        applySubtitleSelection();
    }

    /**
     * Only changed text goes to the native side, as UTF-8 bytes.
     */
    private void setSubtitleText(String caption) {
        if (caption.equals(subtitleText)) return;
        subtitleText = caption;
        RoyalVideo.nativeSetSubtitle(id, utf8(caption));
    }

    /**
     * Takes ownership of the surface; after release it is released at once.
     */
    void setSurface(Surface surface) {
        if (released) {
            surface.release();
            return;
        }
        Surface replaced = this.surface;
        this.surface = surface;
        if (player != null) {
            player.setVideoSurface(surface);
            // A paused, prepared player seeks in place so the new surface gets a frame.
            if (prepareRequested && !player.getPlayWhenReady() && prepared) {
                player.seekTo(player.getCurrentPosition());
            }
        }
        // The old surface is released only after the player has moved to the new one.
        if (replaced != null) replaced.release();
        // The first surface starts preparing; a failed player is never prepared.
        if (!prepareRequested && !failed) prepare();
    }

    /**
     * A failed player stays paused. loadsMayWait is recomputed at once because its thresholds
     * depend on playWhenReady.
     */
    void setWantsPlaying(boolean wanted) {
        wantsPlaying = wanted;
        if (player != null && !failed) player.setPlayWhenReady(wanted);
        updateLoadsMayWait();
    }

    /**
     * The flag is set even if there is no player, so prepareAgain and setSurface see that
     * preparing was asked for.
     */
    private void prepare() {
        prepareRequested = true;
        if (player != null && !released) player.prepare();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        try {
            // hasPlayed is never cleared, so later pauses report PAUSED rather than READY.
            if (isPlaying) hasPlayed = true;
            push();
        } catch (Throwable e) { failInternal("onIsPlayingChanged", e); }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        try {
            push();
        } catch (Throwable e) { failInternal("onPlayWhenReadyChanged", e); }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        try {
            if (state == Player.STATE_READY) {
                // prepared is never cleared, even by a later prepare after an error.
                prepared = true;
            }
            if (state != Player.STATE_IDLE) lastPlaybackState = state;
            push();
        } catch (Throwable e) { failInternal("onPlaybackStateChanged", e); }
    }

    /**
     * Worked: errors at 0 s and 10 s are one incident and the retry flags stay set; another error
     * 35 s after the last clears them and takes incidentWhileReady again.
     */
    @Override
    public void onPlayerError(PlaybackException e) {
        try {
            if (failed || released) return;

            long now = SystemClock.elapsedRealtime();
            if (lastErrorRealtimeMs != 0
                    && now - lastErrorRealtimeMs > INCIDENT_WINDOW_MS) {
                retriedHardwareDecoder = false;
                retriedRuntimeError = false;
            }
            // incidentWhileReady is fixed at the first error of an incident and kept for the later
            // ones.
            if (lastErrorRealtimeMs == 0
                    || now - lastErrorRealtimeMs > INCIDENT_WINDOW_MS) {
                incidentWhileReady = lastPlaybackState == Player.STATE_READY
                        || lastPlaybackState == Player.STATE_ENDED;
            }
            lastErrorRealtimeMs = now;

            // Subtitle failures are tried first, so they don't use a decoder or runtime retry.
            // Only those two retries are bounded by MAX_RECOVERIES.
            if (retryWithoutSubtitles(e)) return;
            if (recoveries < MAX_RECOVERIES
                    && (retryDecoder(e) || retryRuntimeError(e))) return;

            // Reaches here when no retry applies or recoveries has reached MAX_RECOVERIES.
            fail(mapError(e), describe(e), incidentWhileReady);
        } catch (Throwable t) { failInternal("onPlayerError", t); }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        try {
            // Runs on every track change, because the labelled group may only appear once the
            // tracks are known.
            applySubtitleSelection();
        } catch (Throwable e) { failInternal("onTracksChanged", e); }
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        try {
            // Sizes with a zero side are ignored, so the last real size is kept.
            if (size.width > 0 && size.height > 0) {
                width = size.width;
                height = size.height;
                push();
            }
        } catch (Throwable e) { failInternal("onVideoSizeChanged", e); }
    }

    /**
     * Safe to call twice. Stops the timers, then frees the player, the surface and the lease; the
     * nested finally blocks free the rest even if one step throws.
     */
    void release() {
        if (released) return;
        released = true;
        // Cleared directly, so any canWait returns false from here on; setHungry isn't called for
        // it.
        loadsMayWait = false;

        handler.removeCallbacks(tick);
        handler.removeCallbacks(prepareAgain);

        try { releasePlayer(); }
        finally {
            try {
                if (surface != null) { surface.release(); surface = null; }
            } finally {
                if (lease != null) lease.release();
            }
        }
    }

    /**
     * The field is nulled first so that later code sees no player. The counters are logged and the
     * listener and surface detached; release runs even if those steps throw.
     */
    private void releasePlayer() {
        ExoPlayer p = player;
        if (p == null) return;
        player = null;
        try {
            logFrameCounters(p);
            p.removeListener(this);
            p.clearVideoSurface();
        } catch (Throwable e) {
            Log.w("RoyalVideo", "Player " + id + ": cleanup before release threw: " + e);
        } finally {
            p.release();
        }
    }

    /**
     * Loads may wait for data once enough is buffered ahead or everything up
     * to the end is buffered; the lower threshold while already waiting keeps
     * the flag from flapping.
     */
    private void updateLoadsMayWait() {
        // Worked: playing and not waiting, 4000 ms ahead gives false and 5000 ms gives true, which
        // then holds until less than 2000 ms is ahead.
        boolean wanted = false;
        if (player != null && !failed && !released) {
            boolean playing = player.getPlayWhenReady();
            long aheadMs = loadsMayWait
                    ? (playing ? WAIT_LOW_PLAYING_MS : WAIT_LOW_PAUSED_MS)
                    : (playing ? WAIT_AHEAD_PLAYING_MS : WAIT_AHEAD_PAUSED_MS);
            long duration = player.getDuration();
            // Worked: duration 60000 and buffered position 59600 reach the 59500 mark, so loads
            // may wait whatever is buffered ahead.
            boolean loadedToEnd = duration != C.TIME_UNSET && duration > 0
                    && player.getBufferedPosition() >= duration - LOADED_TO_END_MS;
            wanted = loadedToEnd || player.getTotalBufferedDuration() >= aheadMs;
        }
        setLoadsMayWait(wanted);
    }

    /** A local file buffering with everything buffered gets one seek in place. */
    private void checkStuckAtEnd() {
        // Applies only to local files, and the seek happens at most once.
        if (player == null || failed || stuckSeekDone || !isLocalFile) return;

        long duration = player.getDuration();
        // Stuck means play is wanted or the player is still opening, it is buffering, the duration
        // is known, and the buffered position is within 100 ms of the end.
        boolean stuck = (player.getPlayWhenReady() || !prepared)
                && player.getPlaybackState() == Player.STATE_BUFFERING
                && duration != C.TIME_UNSET && duration > 0
                && player.getBufferedPosition() >= duration - 100;
        if (!stuck) {
            stuckSince = 0;
            return;
        }

        long now = SystemClock.uptimeMillis();
        if (stuckSince == 0) {
            stuckSince = now;
        } else if (now - stuckSince > STUCK_AT_BUFFERED_END_MS) {
            stuckSeekDone = true;
            Log.w("RoyalVideo", "Player " + id + ": buffering with everything buffered, nudging with a seek");
            player.seekTo(player.getCurrentPosition());
        }
    }

    /**
     * Only a change reaches the lease, which is told to be hungry exactly when loads may not wait.
     */
    private void setLoadsMayWait(boolean wanted) {
        if (loadsMayWait == wanted) return;
        loadsMayWait = wanted;
        if (lease != null && !released) lease.setHungry(!wanted);
    }

    /** A share of the heap, between the cached target and STREAM_TARGET_BUFFER_BYTES. */
    private static int streamTargetBufferBytes() {
        // Worked: a heap share below CACHED_TARGET_BUFFER_BYTES is raised to it, and one above
        // STREAM_TARGET_BUFFER_BYTES is lowered to it.
        return (int) Math.max(CACHED_TARGET_BUFFER_BYTES, Math.min(STREAM_TARGET_BUFFER_BYTES,
                (long) (Runtime.getRuntime().maxMemory() * STREAM_HEAP_SHARE)));
    }

    /**
     * Only pushed when it differs: the tick asks several times a second, and
     * a {@code nativeUpdate} that changes nothing is wasted.
     */
    private void push() {
        // Also called from the tick and from callbacks, so it compares against the last values
        // sent.
        if (released || failed) return;

        int state = currentState();
        boolean playing = state == STATE_PLAYING;

        double duration = 0;
        double position = 0;
        double buffered = 0;
        if (player != null) {
            // An unknown or negative duration is sent as 0; position is clamped at 0, and buffered
            // never falls below position.
            long d = player.getDuration();
            if (d != C.TIME_UNSET && d >= 0) duration = d / 1000.0;
            position = Math.max(0, player.getCurrentPosition()) / 1000.0;
            buffered = Math.max(position, player.getBufferedPosition() / 1000.0);
        }

        // Times are in seconds, so 0.001 means a change under 1 ms is not sent.
        if (state == sentState && width == sentWidth && height == sentHeight
                && playing == sentPlaying && Math.abs(duration - sentDuration) < 0.001
                && Math.abs(position - sentPosition) < 0.001
                && Math.abs(buffered - sentBuffered) < 0.001) {
            return;
        }

        sentState = state;
        sentWidth = width;
        sentHeight = height;
        sentPlaying = playing;
        sentDuration = duration;
        sentPosition = position;
        sentBuffered = buffered;
        RoyalVideo.nativeUpdate(id, state, width, height, duration, position, buffered, playing);
    }

    /**
     * Used for errors outside the player's own incidents, which always report wasReady as true.
     */
    void fail(int code, String message) {
        fail(code, message, true);
    }

    /**
     * Null becomes an empty array.
     */
    static byte[] utf8(String string) {
        return string == null ? new byte[0] : string.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Runs at most once and leaves the player built but paused; only release frees it.
     */
    void fail(int code, String message, boolean wasReady) {
        if (failed || released) return;
        failed = true;
        loadsMayWait = false;
        // loadsMayWait is set directly rather than through setLoadsMayWait, so the lease is told
        // here not to be hungry.
        if (lease != null) try { lease.setHungry(false); } catch (Throwable ignored) {}
        Log.w("RoyalVideo", "Player " + id + " failed (" + code + "): " + message + " " + url);

        try {
            if (player != null) player.setPlayWhenReady(false);
        } catch (Throwable e) {
            Log.w("RoyalVideo", "Player " + id + ": could not pause the failed player: " + e);
        }

        RoyalVideo.nativeSetError(id, code, utf8(message), wasReady);

        // Cached files that will not play are removed.
        if (lease != null && (code == ERROR_DECODE
                || code == ERROR_UNSUPPORTED || code == ERROR_SOURCE_NOT_FOUND)) {
            try {
                RoyalVideo.cache().remove(url);
            } catch (Throwable e) {
                Log.w("RoyalVideo", "Player " + id + ": could not remove the cached files: " + e);
            }
        }
    }

    /** Maps an ExoPlayer error to one of the ERROR_ codes. */
    static int mapError(PlaybackException e) {
        // Worked: a bad HTTP status of 404 maps to ERROR_SOURCE_NOT_FOUND, while 503 or a cause of
        // another type maps to ERROR_NETWORK.
        if (e.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            Throwable cause = e.getCause();
            return cause instanceof HttpDataSource.InvalidResponseCodeException
                    && ((HttpDataSource.InvalidResponseCodeException) cause).responseCode >= 400
                    && ((HttpDataSource.InvalidResponseCodeException) cause).responseCode < 500
                    ? ERROR_SOURCE_NOT_FOUND : ERROR_NETWORK;
        }
        if (e.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                || e.errorCode == PlaybackException.ERROR_CODE_IO_NO_PERMISSION
                || e.errorCode == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) {
            return ERROR_SOURCE_NOT_FOUND;
        }
        // Any other code in the thousand from ERROR_CODE_IO_UNSPECIFIED counts as a network error.
        if (e.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && e.errorCode < PlaybackException.ERROR_CODE_IO_UNSPECIFIED + 1000) return ERROR_NETWORK;
        // The 3000s map to ERROR_UNSUPPORTED.
        if (e.errorCode >= 3000 && e.errorCode < 4000) return ERROR_UNSUPPORTED;
        if (e.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                || e.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES) {
            return ERROR_UNSUPPORTED;
        }
        // Codes from 5000 never pass isVideoDecoderError, so only codes in the 4000s can map to
        // ERROR_DECODE; the rest fall to ERROR_UNKNOWN.
        if (e.errorCode >= 4000 && e.errorCode < 6000
                && isVideoDecoderError(e)) return ERROR_DECODE;
        return ERROR_UNKNOWN;
    }
}
