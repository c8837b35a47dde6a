/*
 * Keeps a disk cache of HLS streams keyed by URL and downloads each one in the background.
 * prefetch or acquire creates an Entry. startDownload fetches the master playlist, didFetchMaster
 * fetches the media and chosen subtitle playlists, and didFetchPlaylists queues their files. pump
 * then drains the queue two files at a time until finishDownload writes a complete manifest. Every
 * fetch runs on the shared pool and reports through didFetch, which retries transient errors and
 * calls the step's continuation under the cache lock, while a per-entry run counter turns
 * callbacks from stopped attempts into no-ops. Player children announce files through
 * beginPlayerFetch and endPlayerFetch, leases from acquire keep an entry alive and can pause its
 * download, and pushInfo reports each change to native code.
 */
package com.obsalia.royal.video;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 On-disk HLS cache with a resumable background download per URL.

 Entry state is guarded by this; the set of files being downloaded or streamed is guarded by transfers.
 Continuations catch Throwable and fail the affected download instead of leaving it stuck. */
final class RvpCache {

    /* Where a leased URL's files live: origin base, token and directory. */
    static final class Route {

        /**
         * URL prefix ending in a slash; playlist paths are appended to it to form origin URLs.
         */
        final String base;

        /**
         * Hex string from token(url); loadEntries requires it to equal the name of the entry's
         * directory.
         */
        final String token;

        final File directory;

        Route(String base, String token, File directory) {
            this.base = base;
            this.token = token;
            this.directory = directory;
        }
    }

    /* Continuation of an async fetch; runs exactly once, error is null on success. */
    private interface Done {

        /**
         * Called from didFetch with the cache lock held, or directly by fetchPath on an invalid
         * path.
         */
        void run(IOException error);
    }

    /* One URL's download state. Always read under this */
    private static final class Entry {

        /**
         * Key in entries; isCurrent compares the map's value for it with this object, so a
         * re-created entry makes the old one's callbacks stale.
         */
        String url;

        String token;

        File directory;

        /* URL prefix that playlist paths resolve against. */
        String base;

        /**
         * Last path segment of the URL without query or fragment; always the first file fetched.
         */
        String masterPath;

        /**
         * Matched case-insensitively against the master's subtitle playlists; null means no
         * subtitle playlist is fetched.
         */
        String subtitleName;

        /* Bumped whenever an attempt starts or stops; callbacks carrying an old value are zombies. */
        long run;

        /**
         * Set by startDownload and cleared by stopDownload; pump, isCurrent and resumeDeferred do
         * nothing while it is false.
         */
        boolean downloading;

        boolean complete;

        /**
         * Set by failDownload; prefetch restarts a failed entry even when complete is still set.
         */
        boolean failed;

        /* True once the media playlist arrived; until then pump sees an empty queue and must not finish. */
        boolean listed;

        /**
         * Set by remove while leases are held; pushInfo stays silent until prefetch clears it or
         * the last lease deletes the entry.
         */
        boolean removeRequested;

        /**
         * File fetches started by pump whose result has not arrived; capped at PARALLEL_DOWNLOADS.
         */
        int inflight;

        /**
         * Unreleased leases; while above zero remove keeps the entry and its directory.
         */
        int leases;

        /* Number of hungry leases; while above zero the background download holds back. */
        int hungry;

        /**
         * Files still to fetch, polled from the front by pump.
         */
        ArrayDeque<String> pending = new ArrayDeque<>();

        /* Paths that went to a player child; revisited once it lets go of the file. */
        ArrayDeque<String> deferred = new ArrayDeque<>();

        /**
         * Retries parked while the app was in the background; setForeground runs them.
         */
        List<Runnable> resumeOnForeground = new ArrayList<>();

        List<String> primaryFiles = new ArrayList<>();

        /**
         * Parallel to primaryFiles: the duration of each segment, index for index.
         */
        List<Double> primaryDurations = new ArrayList<>();

        /**
         * Files fetched in the current run; updateProgress checks primary files against it.
         */
        Set<String> done = new HashSet<>();

        /**
         * Number of leading primary files all present in done.
         */
        int primaryPrefix;

        /**
         * Summed duration of that leading run, so a segment fetched out of order adds nothing
         * until every earlier one is done.
         */
        double downloadedSec;

        double durationSec;

        long bytes;

        double lastProgressSec;

        /**
         * Uptime in milliseconds of the last rate sample.
         */
        long lastProgressMs;

        /**
         * Smoothed seconds of media fetched per second of uptime.
         */
        double rate;
    }

    private static final String TAG = "RoyalVideo";

    /**
     * Per-entry cap on file fetches in flight; the shared pool below has twice as many threads for
     * all entries and playlist fetches.
     */
    private static final int PARALLEL_DOWNLOADS = 2;

    /**
     * A transient error is retried at most three times while in the foreground.
     */
    private static final int MAX_RETRIES = 3;

    private static final String MANIFEST_NAME = "rvp.json";
    /**
     * Manifests carrying any other version are ignored by loadEntries.
     */
    private static final int MANIFEST_VERSION = 2;

    /**
     * Status codes passed to nativeCacheInfo; pushInfo prefers complete over downloading over
     * failed.
     */
    private static final int STATUS_NONE = 0;

    private static final int STATUS_DOWNLOADING = 1;

    private static final int STATUS_COMPLETE = 2;

    private static final int STATUS_FAILED = 3;

    private final RvpDisk disk;

    /* Handler on the cache's own thread, used for delayed retries and foreground changes. */
    private final Handler timers;

    private final ExecutorService network = Executors.newFixedThreadPool(
            PARALLEL_DOWNLOADS * 2, RvpThreads.named("RoyalVideoNet"));

    /**
     * Keyed by URL; guarded by this.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    private final Object transfers = new Object();

    /**
     * Per file path, the number of cache fetches running for it; setDownloading drops the key when
     * the count reaches zero.
     */
    private final Map<String, Integer> downloading = new HashMap<>();

    /**
     * Paths of files a player child is reading; pump defers them and hasPlayerFetch pauses their
     * entry.
     */
    private final Set<String> streaming = new HashSet<>();

    /**
     * True while the app is in the background; pump stops and transient-error retries park.
     */
    private boolean inactive;

    /* Sets up storage and threads, then loads downloads left on disk by earlier sessions. */
    RvpCache(Context context) {
        disk = new RvpDisk(new File(new File(context.getFilesDir(), "RoyalVideo"), "hls"));
        HandlerThread scheduling = RvpThreads.looper("RoyalVideoCache", null);
        timers = new Handler(scheduling.getLooper());
        // Read once here; setForeground keeps it current afterwards.
        inactive = !RoyalVideo.isForeground();
        // loadEntries fills entries and calls pushInfo, so it runs under the same lock as every
        // other entry change.
        synchronized (this) {
            loadEntries();
        }
    }

    /* Marks file as fetched by the player; with downloadOnly set, refuses while the cache is downloading it. */
    boolean beginPlayerFetch(File file, boolean downloadOnly) {
        synchronized (transfers) {
            // Otherwise the path is recorded, which makes pump defer that file and pause the entry
            // until endPlayerFetch removes it.
            if (downloadOnly && downloading.containsKey(file.getPath())) return false;
            streaming.add(file.getPath());
            return true;
        }
    }

    RvpDisk disk() {
        return disk;
    }

    /* Releases a player child's file and resumes a download it may have stalled. */
    void endPlayerFetch(Route route, File file) {
        synchronized (transfers) {
            // Only a recorded path leads on. transfers is released before resumeDeferred takes the
            // cache lock, so this thread never waits for the cache lock while holding transfers,
            // the reverse of the order pump uses.
            if (!streaming.remove(file.getPath())) return;
        }
        try {
            resumeDeferred(route.token);
        } catch (Throwable t) {
            Log.e(TAG, "Cache: resuming the download threw", t);
        }
    }

    /* Retries transient errors with exponential backoff; while in the background the retry waits for the foreground. */
    private synchronized void didFetch(Entry entry, long run, String path, int remaining, Done done,
                          IOException error) {
        // Callbacks from a stopped or replaced attempt are dropped without calling done.
        if (!isCurrent(entry, run)) return;
        if (error != null && !RvpHttp.isPermanent(error)) {
            // In the background the count is not raised, so time spent parked uses up no retries.
            // Example: the first foreground error gives left 1 and waits 1000 << 0 = 1 s, the
            // second 2 s, the third 4 s; a fourth error gives left 4, above MAX_RETRIES, and done
            // receives it.
            boolean parked = inactive;
            int left = parked ? remaining : remaining + 1;
            if (left > MAX_RETRIES) {
                done.run(error);
                return;
            }
            Runnable retry = () -> fetchPath(entry, run, path, left, done);
            if (parked) {
                entry.resumeOnForeground.add(retry);
                return;
            }
            // The delayed retry runs on the timers thread, retakes the lock and re-checks both
            // that the attempt is current and that the app is still in the foreground.
            timers.postDelayed(() -> {
                synchronized (this) {
                    if (!isCurrent(entry, run)) return;
                    try {
                        if (inactive) {
                            entry.resumeOnForeground.add(retry);
                        } else {
                            retry.run();
                        }
                    } catch (Throwable t) {
                        failAfterThrow(entry, run, t);
                    }
                }
            }, 1000L << remaining);
            return;
        }
        // Successes and permanent errors land here, still under the cache lock, so continuations
        // change entry state directly.
        done.run(error);
    }

    private void didFetchFile(String path, Entry entry, long run, IOException error) {
        if (!isCurrent(entry, run)) return;
        // Only a current result frees a slot; stopDownload already reset inflight for older ones.
        entry.inflight--;
        if (error != null) {
            failDownload(entry, error);
            return;
        }
        // Records the file, then advances progress and lets pump fill the freed slot or finish.
        entry.done.add(path);
        updateProgress(entry);
        pump(entry);
        pushInfo(entry);
    }

    private void didFetchMaster(Entry entry, long run, IOException error) {
        if (error != null) {
            failDownload(entry, error);
            return;
        }
        // main stays the master path when the fetched file turns out to be a media playlist
        // itself.
        String main = entry.masterPath;
        Set<String> fetched = new LinkedHashSet<>();
        /* Malformed bytes from the network or from disk route to the corrupt-file path, never kill the worker thread. */
        try {
            RvpHls.Master master = RvpHls.parseMaster(
                    RvpDisk.fileFor(entry.directory, entry.masterPath), entry.base + entry.masterPath,
                    entry.base);
            if (master != null) {
                main = master.primaryPlaylist;
                if (main == null) {
                    failDownload(entry, new IOException("Master playlist has no variant: " + entry.url));
                    return;
                }
                fetched.addAll(master.mediaPlaylists);
                // Only the subtitle whose name matches subtitleName, ignoring case, is added.
                for (Map.Entry<String, String> subtitle : master.subtitlePlaylists.entrySet()) {
                    if (entry.subtitleName != null && subtitle.getKey().equalsIgnoreCase(entry.subtitleName)) {
                        fetched.add(subtitle.getValue());
                    }
                }
            } else {
                // fetchPath finds this file already on disk, so it is parsed as media without a
                // second request.
                fetched.add(entry.masterPath);
            }
        } catch (IOException | RuntimeException e) {
            // Deleting the file makes the next attempt download it again rather than reparse it.
            failCorruptPlaylist(entry, entry.masterPath, e);
            return;
        }
        /* The media playlists are parsed only once all of them have been fetched. */
        String primary = main;
        // Arrays let the lambdas share a countdown and the first error. Each callback runs under
        // the cache lock, so the decrement does not race. Example: three playlists with the second
        // failing count 3, 2, 1, 0, and didFetchPlaylists gets that failure.
        int[] remaining = {fetched.size()};
        IOException[] firstError = {null};
        for (String path : fetched) {
            // Each playlist gets its own retry count starting at zero.
            fetchPath(entry, run, path, 0, playlistError -> {
                if (firstError[0] == null) firstError[0] = playlistError;
                if (--remaining[0] == 0) {
                    didFetchPlaylists(new ArrayList<>(fetched), primary, entry, run, firstError[0]);
                }
            });
        }
    }

    private void didFetchPlaylists(List<String> playlists, String primary, Entry entry, long run,
                                   IOException error) {
        if (!isCurrent(entry, run)) return;
        if (error != null) {
            failDownload(entry, error);
            return;
        }
        Set<String> rest = new LinkedHashSet<>();
        for (String path : playlists) {
            /* A bad byte in these files routes to the corrupt-file path rather than killing the worker thread. */
            RvpHls.Media media;
            try {
                media = RvpHls.parseMedia(
                        RvpDisk.fileFor(entry.directory, path), entry.base + path, entry.base);
            } catch (IOException | RuntimeException e) {
                failCorruptPlaylist(entry, path, e);
                return;
            }
            if (path.equals(primary)) {
                entry.primaryFiles = media.files;
                entry.primaryDurations = media.durations;
                entry.durationSec = media.totalDuration;
            } else {
                rest.addAll(media.files);
            }
        }
        // Files of other playlists, minus those the primary also lists, go first in the queue,
        // followed by the primary's segments in playlist order.
        rest.removeAll(entry.primaryFiles);
        entry.pending.addAll(rest);
        entry.pending.addAll(entry.primaryFiles);
        // Lets pump start fetching and finish once the queue empties.
        entry.listed = true;
        pump(entry);
        pushInfo(entry);
    }

    /* Forgets player fetches of files in this entry's directory. */
    private void dropPlayerFetches(Entry entry) {
        // The trailing separator stops a directory like /a/b from matching files under /a/bc.
        String prefix = entry.directory.getPath() + File.separator;
        synchronized (transfers) {
            Iterator<String> paths = streaming.iterator();
            while (paths.hasNext()) {
                if (paths.next().startsWith(prefix)) paths.remove();
            }
        }
    }

    /* Best-effort recovery for a throw inside a guarded continuation: fail this URL's current download. */
    private synchronized void failAfterThrow(Entry entry, long run, Throwable t) {
        // Being synchronized it takes the lock whichever thread calls it; the inner catch keeps a
        // second throw from escaping a worker or timer thread.
        try {
            Log.e(TAG, "Cache: download step threw, failing " + entry.url, t);
            if (isCurrent(entry, run)) failDownload(entry, new IOException(String.valueOf(t)));
        } catch (Throwable ignored) {}
    }

    private void failCorruptPlaylist(Entry entry, String path, Exception e) {
        File file = RvpDisk.fileFor(entry.directory, path);
        // Deleting the bad playlist makes the next prefetch fetch it anew instead of finding it on
        // disk.
        if (file != null) file.delete();
        failDownload(entry, e instanceof IOException ? (IOException) e : new IOException(e));
    }

    /* The entry is marked failed and no retry loop runs; a later prefetch call starts over. */
    private void failDownload(Entry entry, IOException error) {
        Log.w(TAG, "Cache: download failed " + entry.url + ": " + error);
        // stopDownload bumps run, so any fetch still in flight reports to nobody.
        stopDownload(entry);
        entry.failed = true;
        pushInfo(entry);
    }

    private void fetchPath(Entry entry, long run, String path, int remaining, Done done) {
        // A null file means the path is invalid; done then fails at once, on the caller's thread.
        File destination = RvpDisk.fileFor(entry.directory, path);
        if (destination == null) {
            done.run(new IOException("Invalid path " + path));
            return;
        }
        String origin = entry.base + path;
        String token = entry.token;
        // The generation is read before the fetch is queued and handed to RvpHttp.download with
        // the token.
        int generation = disk.generation(token);
        // Counted before queuing, so beginPlayerFetch with downloadOnly refuses the file even
        // while it waits for a thread.
        setDownloading(destination, true);
        network.execute(new Runnable() {
            @Override public void run() {
                Trace.beginSection("RoyalVideo.Download");
                IOException error = null;
                try {
                    // A file already on disk, from an earlier run or session, counts as fetched
                    // without a request.
                    if (!destination.exists()) {
                        RvpHttp.download(origin, disk, token, generation, destination);
                    }
                } catch (IOException e) {
                    error = e;
                } catch (Throwable t) {
                    // Any other throw is wrapped so it reaches didFetch as an ordinary error.
                    error = new IOException(t);
                } finally {
                    Trace.endSection();
                    // The count drops before didFetch runs, so a retry of the same path counts it
                    // afresh.
                    setDownloading(destination, false);
                }
                /* didFetch takes the lock; a throw there fails the download instead of the worker. */
                try {
                    didFetch(entry, run, path, remaining, done, error);
                } catch (Throwable t) {
                    failAfterThrow(entry, run, t);
                }
            }
        });
    }

    private void finishDownload(Entry entry) {
        // Stops the run first so no late callback can undo completion; size is then measured from
        // the directory and the manifest rewritten with complete set.
        stopDownload(entry);
        entry.complete = true;
        entry.failed = false;
        entry.downloadedSec = entry.durationSec;
        entry.bytes = RvpDisk.sizeOf(entry.directory);
        writeManifest(entry);
    }

    /* Whether the player is fetching any file of this entry right now. */
    private boolean hasPlayerFetch(Entry entry) {
        String prefix = entry.directory.getPath() + File.separator;
        // Taken while the caller holds the cache lock.
        synchronized (transfers) {
            for (String path : streaming) {
                if (path.startsWith(prefix)) return true;
            }
            return false;
        }
    }

    private static int indexOfAny(String url, char a, char b) {
        // Earliest index of either character, or -1 if neither occurs: for "a?b#c" i is 1 and j is
        // 3, giving 1; with no '?' the result is j.
        int i = url.indexOf(a);
        int j = url.indexOf(b);
        if (i < 0) return j;
        return j >= 0 ? Math.min(i, j) : i;
    }

    private boolean isCurrent(Entry entry, long run) {
        // A replaced entry, a newer run or a stopped download each make the callback stale.
        return entries.get(entry.url) == entry && entry.run == run && entry.downloading;
    }

    /* Whether a player child is fetching this file right now; null stands for an invalid path. */
    private boolean isStreaming(File file) {
        if (file == null) return false;
        synchronized (transfers) {
            return streaming.contains(file.getPath());
        }
    }

    private void loadEntries() {
        Set<String> valid = new HashSet<>();
        // Null when the root cannot be listed, in which case nothing is loaded.
        File[] dirs = disk.root.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                JSONObject json = readManifest(new File(dir, MANIFEST_NAME));
                // Unreadable, oversized or other-version manifests leave their directory out of
                // valid.
                if (json == null || json.optInt("version") != MANIFEST_VERSION) continue;
                String url = json.optString("url", "");
                Entry entry = makeEntry(url);
                // Skipped when the URL is invalid, hashes to a token other than the directory
                // name, or repeats a URL already loaded.
                if (entry == null || !entry.token.equals(dir.getName()) || entries.containsKey(url)) continue;
                String subtitle = json.optString("subtitle", "");
                entry.subtitleName = subtitle.isEmpty() ? null : subtitle;
                entry.durationSec = json.optDouble("duration", 0);
                entry.bytes = json.optLong("bytes", 0);
                /* A complete manifest with the master present means done; anything else is resumed by the next prefetch call. */
                entry.complete = json.optBoolean("complete")
                        && RvpDisk.fileFor(entry.directory, entry.masterPath) != null
                        && RvpDisk.fileFor(entry.directory, entry.masterPath).exists();
                // An unfinished entry starts from zero; progress is rebuilt by the next run.
                entry.downloadedSec = entry.complete ? entry.durationSec : 0;
                entries.put(url, entry);
                valid.add(entry.token);
                pushInfo(entry);
            }
        }
        // Hands the tokens of every loaded entry to sweep.
        disk.sweep(valid);
    }

    private Entry makeEntry(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            return null;
        }
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        // Only http and https URLs with a non-empty host are accepted.
        if (!scheme.equals("https") && !scheme.equals("http") || uri.getHost() == null
                || uri.getHost().isEmpty()) return null;
        int query = indexOfAny(url, '?', '#');
        String path = query >= 0 ? url.substring(0, query) : url;
        int slash = path.lastIndexOf('/');
        if (slash < 0 || slash + 1 >= path.length() || slash < path.indexOf("://") + 3) return null;
        Entry entry = new Entry();
        entry.url = url;
        entry.token = token(url);
        entry.directory = disk.directoryFor(entry.token);
        entry.base = path.substring(0, slash + 1);
        entry.masterPath = path.substring(slash + 1);
        entry.lastProgressMs = SystemClock.uptimeMillis();
        return entry;
    }

    /* Starts queued file fetches, at most PARALLEL_DOWNLOADS at a time, and finishes once nothing is left. */
    private void pump(Entry entry) {
        // Nothing starts before playlists are listed, in the background, while a lease is hungry,
        // or while the player reads any file of this entry.
        if (!entry.downloading || !entry.listed || inactive || entry.hungry > 0 || hasPlayerFetch(entry)) return;
        long run = entry.run;
        // run is re-checked because fetchPath reports an invalid path synchronously, which reaches
        // failDownload and bumps run inside this loop.
        while (entry.downloading && entry.run == run && entry.inflight < PARALLEL_DOWNLOADS
                && !entry.pending.isEmpty()) {
            String path = entry.pending.poll();
            /* A file the player is fetching right now is deferred until it lets go of it. */
            if (isStreaming(RvpDisk.fileFor(entry.directory, path))) {
                entry.deferred.add(path);
                continue;
            }
            entry.inflight++;
            fetchPath(entry, run, path, 0, error -> didFetchFile(path, entry, run, error));
        }
        /* Queue drained with nothing running and every path from the media playlists present on disk. */
        if (entry.downloading && entry.run == run && entry.listed && entry.inflight == 0
                && entry.pending.isEmpty() && entry.deferred.isEmpty()) {
            finishDownload(entry);
        }
    }

    private void pushInfo(Entry entry) {
        // Entries awaiting removal or replaced in the map report nothing.
        if (entry.removeRequested || entries.get(entry.url) != entry) return;
        int status = entry.complete ? STATUS_COMPLETE : entry.downloading ? STATUS_DOWNLOADING : entry.failed ? STATUS_FAILED : STATUS_NONE;
        double downloaded = entry.complete ? entry.durationSec : entry.downloadedSec;
        // Example: 30 of 120 seconds downloaded gives 0.25; an unknown duration of 0 gives 0.
        float fraction = entry.complete ? 1f : entry.durationSec > 0 ? (float) Math.min(1, entry.downloadedSec / entry.durationSec) : 0f;
        float rate = entry.downloading && !entry.complete ? (float) Math.max(0, entry.rate) : 0f;
        RoyalVideo.nativeCacheInfo(entry.url, status, fraction, downloaded, entry.durationSec, rate, entry.bytes,
                entry.lastProgressMs);
    }

    private static JSONObject readManifest(File file) {
        // Missing files and files over 64 KiB yield null.
        if (!file.isFile() || file.length() > 64 * 1024) return null;
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int total = 0;
            while (total < bytes.length) {
                // Reads until the buffer is full or the stream ends; a short read keeps only the
                // bytes read.
                int read = in.read(bytes, total, bytes.length - total);
                if (read < 0) break;
                total += read;
            }
            return new JSONObject(new String(bytes, 0, total, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private synchronized void releaseLease(String url) {
        Entry entry = entries.get(url);
        // Unknown URLs and extra releases are ignored.
        if (entry == null || entry.leases <= 0) return;
        entry.leases--;
        if (entry.leases > 0) return;
        // With no leases left, player fetches of this entry are forgotten so they no longer hold
        // pump back.
        dropPlayerFetches(entry);
        // A remove that was waiting on leases now deletes the entry and its directory.
        if (entry.removeRequested) {
            remove(url);
            return;
        }
        resumeDeferred(entry);
    }

    private synchronized void resumeDeferred(String token) {
        // Linear search by token, since routes carry the token rather than the URL.
        for (Entry entry : entries.values()) {
            if (entry.token.equals(token)) {
                resumeGuarded(entry);
                return;
            }
        }
    }

    private void resumeGuarded(Entry entry) {
        // A throw fails the current run instead of reaching the caller.
        try {
            resumeDeferred(entry);
        } catch (Throwable t) {
            failAfterThrow(entry, entry.run, t);
        }
    }

    private void setDownloading(File file, boolean active) {
        String path = file.getPath();
        synchronized (transfers) {
            Integer count = downloading.get(path);
            // Example: two overlapping fetches of one path count 1, 2, then 1, and the key goes
            // only at 0.
            int value = (count != null ? count : 0) + (active ? 1 : -1);
            if (value > 0) downloading.put(path, value);
            else downloading.remove(path);
        }
    }

    private void startDownload(Entry entry) {
        // Raising run first makes callbacks from any earlier attempt stale. A complete entry
        // restarted for a new subtitle keeps complete set, so pushInfo keeps reporting it
        // complete.
        entry.run++;
        entry.downloading = true;
        entry.failed = false;
        entry.pending = new ArrayDeque<>();
        entry.deferred = new ArrayDeque<>();
        entry.inflight = 0;
        entry.listed = false;
        entry.resumeOnForeground = new ArrayList<>();
        entry.done = new HashSet<>();
        entry.primaryFiles = new ArrayList<>();
        entry.primaryDurations = new ArrayList<>();
        entry.primaryPrefix = 0;
        entry.downloadedSec = 0;
        entry.rate = 0;
        entry.lastProgressSec = 0;
        entry.lastProgressMs = SystemClock.uptimeMillis();
        /* Records the unfinished download so loadEntries finds it after a restart. */
        if (!entry.complete) writeManifest(entry);
        long run = entry.run;
        fetchPath(entry, run, entry.masterPath, 0, error -> didFetchMaster(entry, run, error));
    }

    private void stopDownload(Entry entry) {
        entry.run++; /* zombies no longer satisfy the guard */
        entry.downloading = false;
        entry.pending = new ArrayDeque<>();
        entry.deferred = new ArrayDeque<>();
        entry.resumeOnForeground = new ArrayList<>();
        entry.inflight = 0;
    }

    private static String token(String text) {
        try {
            // The first 12 bytes of the URL's SHA-256 as 24 lowercase hex digits, so a URL maps to
            // the same directory in every session.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(24);
            for (int i = 0; i < 12; i++) out.append(String.format("%02x", hash[i] & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
    
    private void updateProgress(Entry entry) {
        double sec = entry.downloadedSec;
        // Adds durations only while the next primary file is done. Example: files a, b, c of 4 s
        // each with a and c done give 4 s; once b is done the loop adds b and c for 12 s.
        while (entry.primaryPrefix < entry.primaryFiles.size()
                && entry.done.contains(entry.primaryFiles.get(entry.primaryPrefix))) {
            sec += entry.primaryDurations.get(entry.primaryPrefix);
            entry.primaryPrefix++;
        }
        entry.downloadedSec = sec;
        long now = SystemClock.uptimeMillis();
        double elapsed = (now - entry.lastProgressMs) / 1000.0;
        // Samples under 50 ms apart are skipped to avoid dividing by a tiny interval.
        if (elapsed > 0.05) {
            double instant = Math.max(0, sec - entry.lastProgressSec) / elapsed;
            /* Time constant independent of how often segments land. */
            double alpha = 1 - Math.exp(-elapsed / 3.0);
            double rate = entry.rate;
            entry.rate = rate <= 0 ? instant : rate + alpha * (instant - rate);
            entry.lastProgressSec = sec;
            entry.lastProgressMs = now;
        }
    }

    private void writeFile(Entry entry, byte[] bytes, String name) throws IOException {
        // The bytes go to a temp file first, which is handed to disk.commit with the token, the
        // final name and the generation read before writing.
        int generation = disk.generation(entry.token);
        File temp = disk.newTempFile();
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        }
        disk.commit(temp, entry.token, generation, new File(entry.directory, name));
    }

    private void writeManifest(Entry entry) {
        try {
            JSONObject json = new JSONObject();
            json.put("version", MANIFEST_VERSION);
            json.put("url", entry.url);
            // An empty string stands for no subtitle; loadEntries maps it back to null.
            json.put("subtitle", entry.subtitleName == null ? "" : entry.subtitleName);
            json.put("complete", entry.complete);
            json.put("duration", entry.durationSec);
            json.put("bytes", entry.bytes);
            writeFile(entry, json.toString().getBytes(StandardCharsets.UTF_8), MANIFEST_NAME);
        } catch (JSONException | IOException e) {
            // A failed write is only logged; in-memory state is unaffected.
            Log.w(TAG, "Cache: manifest write failed for " + entry.url + ": " + e);
        }
    }

    /* Takes the lock itself. Token, directory and base never change under a live lease. */
    synchronized Lease acquire(String url, String subtitleName) {
        // prefetch may reject the URL and create no entry, in which case no lease is made.
        prefetch(url, subtitleName);
        Entry entry = entries.get(url);
        if (entry == null) return null;
        entry.leases++;
        // Each lease starts hungry, so pump pauses this entry until the lease calls
        // setHungry(false) or is released.
        entry.hungry++;
        return new Lease(new Route(entry.base, entry.token, entry.directory), url);
    }

    /* Starts tracking (or resumes/refreshes) a background download for url. */
    synchronized void prefetch(String url, String subtitleName) {
        if (url == null || url.isEmpty()) return;
        Entry entry = entries.get(url);
        if (entry == null) {
            entry = makeEntry(url);
            if (entry == null) return;
            entries.put(url, entry);
        }
        // A new request cancels a pending remove.
        entry.removeRequested = false;
        // Only a non-empty name different from the current one is a switch; null or empty keeps
        // the current subtitle.
        boolean switchedTrack = subtitleName != null && !subtitleName.isEmpty() && !subtitleName.equals(entry.subtitleName);
        if (switchedTrack) {
            entry.subtitleName = subtitleName;
            // Stopping lets the code below restart with the new subtitle playlist.
            if (entry.downloading) stopDownload(entry);
        }
        // A complete entry whose master file has gone from disk is downloaded again.
        if (entry.complete && (RvpDisk.fileFor(entry.directory, entry.masterPath) == null || !RvpDisk.fileFor(entry.directory, entry.masterPath).exists())) {
            entry.complete = false;
        }
        if (entry.complete && !switchedTrack && !entry.failed) {
            pushInfo(entry);
            return;
        }
        // An attempt already running is left alone.
        if (!entry.downloading) startDownload(entry);
        pushInfo(entry);
    }

    /* Deletes a download. A held lease postpones the directory delete until the last lease is released. */
    synchronized void remove(String url) {
        Entry entry = entries.get(url);
        if (entry == null) return;
        entry.removeRequested = true;
        // The download stops even when leases delay the delete; releaseLease calls back here once
        // the count reaches zero.
        stopDownload(entry);
        if (entry.leases > 0) return;
        entries.remove(url);
        disk.removeDirectory(entry.token);
    }

    /* Removes every download except the given URL. */
    synchronized void removeAllExcept(String keptUrl) {
        // Copied because remove changes the map.
        List<String> urls = new ArrayList<>(entries.keySet());
        for (String url : urls) {
            if (keptUrl != null && url.equals(keptUrl)) continue;
            remove(url);
        }
        // Sweep keeps the kept URL and any entries still held by leases.
        Set<String> valid = new HashSet<>();
        for (Entry entry : entries.values()) valid.add(entry.token);
        disk.sweep(valid);
    }

    /* On return to the foreground, runs parked retries and pumps every active download. */
    synchronized void setForeground(boolean active) {
        // Repeated calls with the same state do nothing.
        if (inactive == !active) return;
        inactive = !active;
        if (inactive) return;
        for (Entry entry : entries.values()) {
            if (!entry.downloading) continue;
            // Resetting the rate baseline keeps the time spent in the background out of the next
            // speed sample.
            entry.rate = 0;
            entry.lastProgressSec = entry.downloadedSec;
            entry.lastProgressMs = SystemClock.uptimeMillis();
            try {
                // A copy is run because a retry that stops the download replaces the list.
                List<Runnable> pending = new ArrayList<>(entry.resumeOnForeground);
                entry.resumeOnForeground.clear();
                for (Runnable retry : pending) retry.run();
                pump(entry);
                pushInfo(entry);
            } catch (Throwable t) {
                failAfterThrow(entry, entry.run, t);
            }
        }
    }

    void setForegroundLater(boolean active) {
        // Posted to the timers thread so the caller does not wait for the cache lock.
        timers.post(new Runnable() {
            @Override public void run() {
                try {
                    setForeground(active);
                } catch (Throwable t) {
                    Log.e(TAG, "Cache: foreground change failed", t);
                }
            }
        });
    }

    private void resumeDeferred(Entry entry) {
        if (!entry.downloading) return;
        ArrayDeque<String> stillStreaming = new ArrayDeque<>();
        ArrayDeque<String> ready = new ArrayDeque<>();
        // Paths no longer being read return to the front of pending in their deferred order: ready
        // is built with addFirst, reversing them, and addFirst into pending reverses them back, so
        // deferred [a, b] puts a then b first.
        for (String path : entry.deferred) {
            if (isStreaming(RvpDisk.fileFor(entry.directory, path))) stillStreaming.add(path);
            else ready.addFirst(path);
        }
        entry.deferred = stillStreaming;
        for (String path : ready) entry.pending.addFirst(path);
        pump(entry);
        pushInfo(entry);
    }

    /* Hold on one cached URL while a player uses it; removal of the entry waits until every lease is released. */
    final class Lease {

        final Route route;

        private final String url;

        private boolean hungry = true; /* a new lease holds back the background download */

        private boolean released;

        Lease(Route route, String url) {
            this.route = route;
            this.url = url;
        }

        void release() {
            synchronized (RvpCache.this) {
                // A second release does nothing.
                if (released) return;
                released = true;
                boolean wasHungry = hungry;
                Entry entry = entries.get(url);
                // The entry's hungry count drops before releaseLease, so any pump run from there
                // already sees it.
                if (hungry) {
                    hungry = false;
                    if (entry != null) entry.hungry = Math.max(0, entry.hungry - 1);
                }
                releaseLease(url);
                // If other leases remain, releaseLease returned early without resuming, so the
                // entry is resumed here now this lease no longer holds it back.
                if (wasHungry && entry != null && entries.get(url) == entry && entry.leases > 0) {
                    resumeGuarded(entry);
                }
            }
        }

        /* While any lease is hungry the background download pauses so the player's fetches go first. */
        void setHungry(boolean hungry) {
            synchronized (RvpCache.this) {
                if (released || this.hungry == hungry) return;
                this.hungry = hungry;
                Entry entry = entries.get(url);
                if (entry == null) return;
                // Clamped so the count never goes negative.
                entry.hungry = Math.max(0, entry.hungry + (hungry ? 1 : -1));
                // Only turning hunger off resumes the download; turning it on just blocks the next
                // pump.
                if (!hungry) resumeGuarded(entry);
            }
        }
    }
}
