/*
 * The data source a cached HLS player reads through. A URI under the route's base names a file in
 * the entry's directory: one already on disk is read from there; one the cache is downloading may
 * be waited for; anything else is fetched over HTTP, and a whole-file fetch is teed into a staging
 * file that is committed into the directory at its end, so the cache finds it there afterwards.
 * URIs outside the base are read straight from HTTP.
 */
package com.obsalia.royal.video;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Reads a leased entry's files from the cache, fetching and keeping those not there yet. */
final class RvpCachedDataSource implements DataSource {

    /** Asked at open whether the read may wait for the cache's own download of a file. */
    interface Patience {
        boolean canWait();
    }

    /** How often a waiting read looks for the file. */
    private static final long POLL_MS = 20;

    private final RvpCache.Route route;
    private final HttpDataSource http;
    private final RvpCache cache;
    private final Patience patience;
    private final FileDataSource disk = new FileDataSource();

    /** The source open now, the disk or http; null while closed. */
    private DataSource source;
    private Uri uri;

    /** The file a player fetch announced to the cache; handed back at close. */
    private File fetched;

    /** Staging file and stream of a whole-file fetch; null when the bytes are not kept. */
    private File temp;
    private OutputStream tee;
    /** Bytes of the file still to come, or C.LENGTH_UNSET when the server gave no length. */
    private long remaining;

    /** The entry's generation at open, so a removal meanwhile keeps the fetched file out. */
    private int generation;

    RvpCachedDataSource(RvpCache.Route route, HttpDataSource http, RvpCache cache, Patience patience) {
        this.route = route;
        this.http = http;
        this.cache = cache;
        this.patience = patience;
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        http.addTransferListener(listener);
        disk.addTransferListener(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // The rest of the URI after the base, query included, is the path the cache stores.
        String text = uri.toString();
        File file = text.startsWith(route.base)
                ? RvpDisk.fileFor(route.directory, text.substring(route.base.length())) : null;
        if (file == null) return open(http, dataSpec);
        if (file.exists()) return open(disk, dataSpec.withUri(Uri.fromFile(file)));

        generation = cache.disk().generation(route.token);
        if (!cache.beginPlayerFetch(file, patience.canWait())) {
            // The cache is downloading this very file and the player can wait: poll for it, for at
            // most a read timeout, then fetch it after all.
            long deadline = System.nanoTime() + RvpHttp.READ_TIMEOUT_MS * 1_000_000L;
            while (!file.exists() && System.nanoTime() < deadline) {
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (file.exists()) return open(disk, dataSpec.withUri(Uri.fromFile(file)));
            cache.beginPlayerFetch(file, false);
        }
        fetched = file;
        long length = open(http, dataSpec);
        // Only a whole file is kept; a range could not stand for it.
        if (dataSpec.position == 0 && dataSpec.length == C.LENGTH_UNSET) {
            temp = cache.disk().newTempFile();
            tee = new FileOutputStream(temp);
            remaining = length;
        }
        return length;
    }

    /** Set before opening, so that close also closes a source whose open threw. */
    private long open(DataSource source, DataSpec dataSpec) throws IOException {
        this.source = source;
        return source.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = source.read(buffer, offset, length);
        if (tee != null) {
            if (read > 0) {
                tee.write(buffer, offset, read);
                if (remaining != C.LENGTH_UNSET) remaining -= read;
            }
            // The file ends at its announced length, since a reader that knows the length need not
            // read on to the end of input; without a length, at the end of input. commit moves it
            // into place, or deletes it when the entry was removed meanwhile.
            if (remaining == 0 || read == C.RESULT_END_OF_INPUT && remaining == C.LENGTH_UNSET) {
                tee.close();
                tee = null;
                cache.disk().commit(temp, route.token, generation, fetched);
                temp = null;
            }
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return source != null ? source.getResponseHeaders() : Collections.emptyMap();
    }

    @Override
    public void close() throws IOException {
        DataSource open = source;
        source = null;
        uri = null;
        try {
            if (open != null) open.close();
        } finally {
            // An uncommitted staging file is a partial one.
            if (tee != null) {
                try { tee.close(); } catch (IOException ignored) {}
                tee = null;
            }
            if (temp != null) {
                temp.delete();
                temp = null;
            }
            if (fetched != null) {
                File file = fetched;
                fetched = null;
                cache.endPlayerFetch(route, file);
            }
        }
    }
}
