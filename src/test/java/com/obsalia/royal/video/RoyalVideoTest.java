package com.obsalia.royal.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Video playback and caching, driven through RoyalVideo as Unity and the native half call it. */
public class RoyalVideoTest extends VideoTestSupport {

    @Test
    public void localFileAndStreamedUrlPlayFromOpeningToEnded() throws Exception {
        File local = new File(context.getFilesDir(), "clip.wav");
        write(local, wav(1));
        files.put("/clip.wav", wav(1));
        play(1, local.getPath(), 0, null);
        play(2, url("/clip.wav"), 0, null);
        until(() -> called("nativeUpdate(1, 6, 0, 0, 1.0, 1.") && called("nativeUpdate(2, 6, 0, 0, 1.0, 1."));
        for (int id = 1; id <= 2; id++) {
            List<String> states = new ArrayList<>();
            for (String call : calls()) {
                String state = call.startsWith("nativeUpdate(" + id + ", ") ? call.split(", ")[1] : null;
                if (state != null && !states.contains(state)) states.add(state);
            }
            // opening, playing, ended; ready is passed over when play is already wanted
            assertEquals(Arrays.asList("1", "3", "6"), states);
            RoyalVideo.release(id);
        }
    }

    @Test
    public void prefetchDownloadsWhatThePrimaryVariantNeedsAndLoadsBackComplete() throws Exception {
        String url = stream();
        CountDownLatch lastSegment = new CountDownLatch(1);
        gates.put("/hls/high/1.aac", lastSegment);
        RoyalVideo.prefetch(url, "english");
        // half of the primary variant's 2 s is down while its last segment is held back
        until(() -> called("nativeCacheInfo(" + url + ", 1, 0.5, 1.0, 2.0,"));
        lastSegment.countDown();
        until(() -> called("nativeCacheInfo(" + url + ", 2, 1.0, 2.0, 2.0,"));
        List<String> fetched = new ArrayList<>(requests);
        Collections.sort(fetched);
        assertEquals(Arrays.asList("/hls/audio/0.aac", "/hls/audio/1.aac", "/hls/audio/a.m3u8",
                "/hls/high/0.aac", "/hls/high/1.aac", "/hls/high/v.m3u8", "/hls/master.m3u8",
                "/hls/subs/en.m3u8", "/hls/subs/en.vtt"), fetched);

        // After a restart, rvp.json brings the entry back complete.
        int reports = calls().size();
        new RvpCache(context);
        assertTrue(calls().subList(reports, calls().size()).get(0)
                .startsWith("nativeCacheInfo(" + url + ", 2, 1.0, 2.0, 2.0,"));
    }

    @Test
    public void removeAndRemoveAllExceptDeleteTheEntriesFolders() throws Exception {
        String master = stream();
        String single = media("/one/");
        RoyalVideo.prefetch(master, null);
        RoyalVideo.prefetch(single, null);
        until(() -> called("nativeCacheInfo(" + master + ", 2,") && called("nativeCacheInfo(" + single + ", 2,"));
        File kept = entryDirectory(master);
        File dropped = entryDirectory(single);
        assertTrue(new File(dropped, "1.aac").isFile());

        RoyalVideo.removeAllExcept(master);
        assertFalse(dropped.exists());
        assertTrue(new File(kept, "high/1.aac").isFile());
        RoyalVideo.remove(master);
        assertFalse(kept.exists());
    }

    @Test
    public void inTheBackgroundDownloadsAndRetriesWaitForTheForeground() throws Exception {
        String url = stream();
        failures.put("/hls/subs/en.m3u8", statuses(503));
        RoyalVideo.setForeground(false);
        RoyalVideo.prefetch(url, "English");
        until(() -> requests.size() == 4);
        pass(10_000);
        // the failed playlist is not retried and no segment is fetched
        assertEquals(4, requests.size());

        RoyalVideo.setForeground(true);
        until(() -> called("nativeCacheInfo(" + url + ", 2,"));
        assertEquals(2, Collections.frequency(requests, "/hls/subs/en.m3u8"));
    }

    @Test
    public void notFoundFailsTheEntryWhileUnavailableIsRetried() throws Exception {
        String retried = stream();
        String missing = media("/one/");
        files.remove("/one/1.aac");
        failures.put("/hls/high/0.aac", statuses(503, 503));
        RoyalVideo.prefetch(retried, null);
        RoyalVideo.prefetch(missing, null);
        until(() -> called("nativeCacheInfo(" + retried + ", 2,") && called("nativeCacheInfo(" + missing + ", 3,"));
        assertEquals(3, Collections.frequency(requests, "/hls/high/0.aac"));
        assertEquals(1, Collections.frequency(requests, "/one/1.aac"));
    }

    @Test
    public void subtitleSwitchMutePauseAndRelease() throws Exception {
        String url = stream();
        RoyalVideo.open(3, url, 0, false, "English", 0);
        RoyalVideo.setSurface(3, new Surface(new SurfaceTexture(0)));
        until(() -> called("nativeSetSubtitle(3, Hello en)"));
        RoyalVideo.setSubtitle(3, "French");
        until(() -> called("nativeSetSubtitle(3, Hello fr)"));
        assertTrue(calls().indexOf("nativeSetSubtitle(3, )") > calls().indexOf("nativeSetSubtitle(3, Hello en)"));

        RoyalVideo.setMuted(3, true);
        RoyalVideo.setWantsPlaying(3, true);
        until(() -> called("nativeUpdate(3, 3,"));
        RoyalVideo.setWantsPlaying(3, false);
        until(() -> called("nativeUpdate(3, 4,"));
        RoyalVideo.release(3);
        CountDownLatch released = new CountDownLatch(1);
        RoyalVideo.playerHandler().post(released::countDown);
        assertTrue(released.await(10, TimeUnit.SECONDS));
        int count = calls().size();
        pass(1000);
        assertEquals(count, calls().size());
    }

    @Test
    public void cachedPlayerReadsTheCacheAndKeepsWhatItFetches() throws Exception {
        String url = stream();
        RoyalVideo.prefetch(url, "English");
        until(() -> called("nativeCacheInfo(" + url + ", 2,"));
        File segment = new File(entryDirectory(url), "high/1.aac");
        assertTrue(segment.delete());
        requests.clear();

        play(4, url, RvpPlayer.MODE_CACHED, "English");
        until(() -> called("nativeUpdate(4, 6,"));
        // only the missing segment went to the server, and it was kept
        assertEquals(Collections.singletonList("/hls/high/1.aac"), requests);
        assertTrue(segment.isFile());
        assertTrue(called("nativeSetSubtitle(4, Hello en)"));

        // The player handed the file back: a download for French is not held up by it.
        RoyalVideo.prefetch(url, "French");
        File french = new File(entryDirectory(url), "subs/fr.vtt");
        until(french::isFile);
        RoyalVideo.release(4);
    }

    @Test
    public void errorsReachNativeSetErrorMappedAndUnplayableCacheIsRemoved() throws Exception {
        // The master is cached; its one variant's playlist is not found, which stops preparing.
        files.put("/bad/master.m3u8", utf8("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8\n"));
        String broken = url("/bad/master.m3u8");
        failures.put("/busy.wav", statuses(503, 503, 503, 503, 503, 503, 503, 503));
        play(5, broken, RvpPlayer.MODE_CACHED, null);
        play(6, url("/busy.wav"), 0, null);
        until(() -> called("nativeSetError(5, " + RvpPlayer.ERROR_SOURCE_NOT_FOUND + ", ")
                && called("nativeSetError(6, " + RvpPlayer.ERROR_NETWORK + ", "));
        assertTrue(called("nativeSetError(5, 2, ERROR_CODE_IO_BAD_HTTP_STATUS"));
        assertTrue(calls().toString(), calls().stream().filter(c -> c.startsWith("nativeSetError")).allMatch(c -> c.endsWith(", false)")));

        File directory = entryDirectory(broken);
        assertTrue(new File(directory, "master.m3u8").isFile());
        RoyalVideo.release(5);
        RoyalVideo.release(6);
        until(() -> !directory.exists());
    }
}
