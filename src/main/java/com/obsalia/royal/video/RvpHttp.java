/*
 * Downloads cache files over HTTP and classifies failures. A download checks the status and
 * content type, streams the body into a staging file from RvpDisk, and verifies the length,
 * transport-stream packet alignment and playlist header. It then hands the file to RvpDisk.commit
 * with the caller's generation, so a removal made during the transfer wins. The thrown exceptions
 * feed isPermanent, which separates failures worth retrying from those that would repeat.
 */
package com.obsalia.royal.video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Stateless HTTP and file-validity helpers. */
final class RvpHttp {

    static final String USER_AGENT = "RoyalVideo/1 (Android)";
    static final int CONNECT_TIMEOUT_MS = 8_000;
    static final int READ_TIMEOUT_MS = 15_000;
    private static final int TS_PACKET_BYTES = 188;

    private RvpHttp() {}

    /**
     * Fetches {@code url} into {@code destination} through a temp file, moved into place only after every byte arrived and
     * the body passed its checks. The temp file is deleted on any failure, so an interrupted download never exposes a
     * partial file under a final name.
     */
    static void download(String url, RvpDisk disk, String entry, int generation, File destination) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File partial = null;
        boolean completed = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Gzip is not negotiated: the integrity check below compares against the announced length, which gzip would have changed.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            // Any status other than 200 becomes a StatusException carrying the code, which
            // isPermanent later reads; an HTML content type is refused even with 200.
            if (status != HttpURLConnection.HTTP_OK) throw new StatusException(status, url);
            if (isHtml(connection.getContentType())) throw new IOException("HTML response for " + url);
            // This is -1 when the server sent no usable length, which turns off the length check
            // and turns on the transport-stream check.
            long announced = connection.getContentLength();
            // The staging file is created only after the response checks pass, so an earlier
            // failure leaves nothing to clean up.
            partial = disk.newTempFile();
            long received = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    received += read;
                }
            }
            // For example, announced 1000 with 600 received throws, while announced -1 skips this
            // check.
            if (announced >= 0 && received != announced) {
                throw new IOException("Truncated " + url + ": " + received + " of " + announced + " bytes");
            }
            if (isCutTransportStream(destination, announced, received)) {
                // Without an announced length, a transport-stream body that is empty or not a whole number of packets is the signature of a connection cut mid-transfer.
                throw new IOException("Cut short " + url + ": " + received + " bytes, no length announced");
            }
            if (isPlaylistPath(destination) && !isPlaylist(partial)) {
                throw new IOException("Not a playlist: " + url);
            }
            // A false commit means the entry's generation moved on or the rename failed; either way
            // the staged file is already gone by then.
            if (!disk.commit(partial, entry, generation, destination)) {
                throw new IOException("Entry removed while downloading " + url);
            }
            // This is set only after the commit, so the finally block deletes the staging file on
            // every throw before it.
            completed = true;
        } finally {
            connection.disconnect();
            if (!completed && partial != null) partial.delete();
        }
    }

    /** True for a transport stream with no announced length whose body is empty or not a whole number of packets. */
    static boolean isCutTransportStream(File destination, long announced, long received) {
        // The extension test ignores case. For example, with no length announced, 564 bytes (three
        // packets) passes, while 565 or 0 bytes counts as cut.
        return announced < 0 && destination.getName().toLowerCase(Locale.ROOT).endsWith(".ts")
          && (received == 0 || received % TS_PACKET_BYTES != 0);
    }

    static boolean isHtml(String contentType) {
        // This is a case-insensitive prefix match, so a value with parameters such as text/HTML;
        // charset=utf-8 matches, and a null type does not.
        return contentType != null && contentType.regionMatches(true, 0, "text/html", 0, "text/html".length());
    }

    /** Whether the failure, or one of its causes, reports the local filesystem running out of space. */
    static boolean isOutOfSpace(Throwable t) {
        // Walks the whole cause chain, so a wrapped filesystem error still counts; detection rests
        // on message text alone.
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage();
            if (message != null && (message.contains("ENOSPC") || message.contains("No space left"))) return true;
        }
        return false;
    }

    /**
     * Whether the failure would repeat on retry: a client error other than 408 and 429, which are transient despite sitting
     * in the 4xx range, or running out of local storage.
     */
    static boolean isPermanent(IOException e) {
        if (e instanceof StatusException) {
            int status = ((StatusException) e).status;
            // For example, 404 gives true, and 408, 429 and 503 give false; any other IOException
            // is permanent only when it reports running out of space.
            return status >= 400 && status < 500 && status != 408 && status != 429;
        }
        return isOutOfSpace(e);
    }

    /** A download answered with a status other than 200. */
    static final class StatusException extends IOException {
        final int status;
        StatusException(int status, String url) {
            super("HTTP " + status + " " + url);
            this.status = status;
        }
    }

    static boolean isPlaylist(File file) throws IOException {
        // Ten bytes fit a three-byte mark followed by the seven-character tag.
        byte[] head = new byte[10];
        int read = 0;
        try (InputStream in = new FileInputStream(file)) {
            // Loops because one read may return fewer bytes than asked, and stops early at end of
            // file, leaving read short.
            while (read < head.length) {
                int n = in.read(head, read, head.length - read);
                if (n == -1) break;
                read += n;
            }
        }
        // HLS tolerates a leading byte-order mark, so one does not make a valid playlist rejectable.
        int start = 0;
        if (read >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            start = 3;
        }
        // For example, an empty or 5-byte file fails the length test, and a file starting with the
        // mark must hold all ten bytes to match.
        return read - start >= 7 && new String(head, start, 7, StandardCharsets.US_ASCII).equals("#EXTM3U");
    }

    /** Whether {@code file} is a playlist by its path. */
    static boolean isPlaylistPath(File file) {
        // The match ignores case, so .M3U8 also counts.
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".m3u8");
    }
}
