package com.obsalia.royal.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** RvpCachedDataSource's branches: disk, straight HTTP, fetched and kept or not, and waiting for the cache. */
public class RvpCachedDataSourceTest extends VideoTestSupport {

    private static final byte[] BYTES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    private RvpCachedDataSource source(RvpCache.Route route, RvpCachedDataSource.Patience patience) {
        return new RvpCachedDataSource(route, RoyalVideo.httpFactory().createDataSource(), RoyalVideo.cache(), patience);
    }

    /** Reads like an extractor that knows the length: up to it, not on to the end of input. */
    private static byte[] read(RvpCachedDataSource source, String uri, long position, long length) throws IOException {
        long size = source.open(new DataSpec.Builder().setUri(uri).setPosition(position).setLength(length).build());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4];
        for (int n; (size == C.LENGTH_UNSET || out.size() < size)
                && (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
            out.write(buffer, 0, n);
        }
        source.close();
        return out.toByteArray();
    }

    @Test
    public void readsTheDiskOrFetchesAndKeepsOnlyWholeFiles() throws Exception {
        RvpCache.Route route = new RvpCache.Route(url("/s/"), "tok", RoyalVideo.cache().disk().directoryFor("tok"));
        files.put("/s/a.ts", BYTES);
        files.put("/s/b.ts", BYTES);
        files.put("/other.ts", BYTES);
        write(new File(route.directory, "d.ts"), BYTES);
        RvpCachedDataSource plain = source(route, () -> false);

        assertArrayEquals(new byte[] {2, 3, 4}, read(plain, url("/s/d.ts"), 2, 3));
        assertArrayEquals(BYTES, read(plain, url("/other.ts"), 0, C.LENGTH_UNSET));
        assertArrayEquals(Arrays.copyOfRange(BYTES, 1, 10), read(plain, url("/s/a.ts"), 1, C.LENGTH_UNSET));
        assertFalse(new File(route.directory, "a.ts").exists());
        assertArrayEquals(BYTES, read(plain, url("/s/a.ts"), 0, C.LENGTH_UNSET));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(route.directory, "a.ts").toPath()));

        // The entry is removed while b.ts is being fetched: the fetched bytes stay out of it.
        RvpCachedDataSource removing = source(route, () -> {
            RoyalVideo.cache().disk().removeDirectory("tok");
            return false;
        });
        assertArrayEquals(BYTES, read(removing, url("/s/b.ts"), 0, C.LENGTH_UNSET));
        assertFalse(new File(route.directory, "b.ts").exists());

        assertEquals(Arrays.asList("/other.ts", "/s/a.ts", "/s/a.ts", "/s/b.ts"), requests);
        assertEquals(0, new File(RoyalVideo.cache().disk().root, ".tmp").list().length);
    }

    @Test
    public void aReadThatMayWaitTakesTheFileTheCacheIsDownloading() throws Exception {
        String url = stream();
        CountDownLatch gate = new CountDownLatch(1);
        gates.put("/hls/master.m3u8", gate);
        RoyalVideo.prefetch(url, null);
        until(() -> requests.size() == 1);
        RvpCachedDataSource waiting = source(RoyalVideo.cache().acquire(url, null).route, () -> true);
        FutureTask<byte[]> reading = new FutureTask<>(() -> read(waiting, url, 0, C.LENGTH_UNSET));
        Thread reader = new Thread(reading);
        reader.start();
        // polling for the file, then the cache's download goes through
        until(() -> reader.getState() == Thread.State.TIMED_WAITING);
        gate.countDown();
        assertArrayEquals(files.get("/hls/master.m3u8"), reading.get(20, TimeUnit.SECONDS));
        assertEquals(1, Collections.frequency(requests, "/hls/master.m3u8"));
    }
}
