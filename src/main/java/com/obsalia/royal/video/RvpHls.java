/*
 * Reads the HLS playlists the cache downloads. parseMaster picks the variant with the highest
 * bandwidth and lists what playing it needs; parseMedia lists a media playlist's files with their
 * durations. Every URI is resolved against the playlist's own address and returned relative to the
 * entry's base, the form in which the cache keeps files under its directory.
 */
package com.obsalia.royal.video;

import androidx.media3.common.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A small HLS playlist reader, just enough for the cache. */
final class RvpHls {

    /** An attribute of a tag's list: NAME=value or NAME="quoted value". */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private RvpHls() {}

    /** What a multivariant playlist asks the cache to fetch. */
    static final class Master {
        /** The highest-bandwidth variant's playlist, or null when there is no variant. */
        String primaryPlaylist;
        /** The primary playlist, then the playlists of its audio group's renditions. */
        final List<String> mediaPlaylists = new ArrayList<>();
        /** Subtitle playlists by rendition NAME, in playlist order. */
        final Map<String, String> subtitlePlaylists = new LinkedHashMap<>();
    }

    /** A media playlist's files in playing order. */
    static final class Media {
        final List<String> files = new ArrayList<>();
        /** Parallel to files: 0 for an init segment, the EXTINF duration for a segment. */
        final List<Double> durations = new ArrayList<>();
        double totalDuration;
    }

    /** The master read from file, or null when file is a media playlist. */
    static Master parseMaster(File file, String url, String base) throws IOException {
        Master master = new Master();
        List<Map<String, String>> audio = new ArrayList<>();
        String audioGroup = null;
        long bandwidth = -1;
        boolean multivariant = false;
        Map<String, String> variant = null;
        for (String line : lines(file)) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                variant = attributes(line);
                multivariant = true;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = attributes(line);
                multivariant = true;
                String uri = media.get("URI");
                if (uri == null) continue;
                media.put("URI", relative(uri, url, base));
                if ("AUDIO".equals(media.get("TYPE"))) audio.add(media);
                if ("SUBTITLES".equals(media.get("TYPE"))) {
                    master.subtitlePlaylists.put(media.get("NAME"), media.get("URI"));
                }
            } else if (variant != null && !line.startsWith("#")) {
                // The first line after EXT-X-STREAM-INF that is not a tag is the variant's URI; a
                // tie in bandwidth keeps the earlier variant.
                String path = relative(line, url, base);
                String value = variant.get("BANDWIDTH");
                long bits = value != null ? Long.parseLong(value) : 0;
                if (bits > bandwidth) {
                    bandwidth = bits;
                    master.primaryPlaylist = path;
                    audioGroup = variant.get("AUDIO");
                }
                variant = null;
            }
        }
        if (!multivariant) return null;
        if (master.primaryPlaylist == null) return master;
        master.mediaPlaylists.add(master.primaryPlaylist);
        for (Map<String, String> media : audio) {
            if (audioGroup != null && audioGroup.equals(media.get("GROUP-ID"))) {
                master.mediaPlaylists.add(media.get("URI"));
            }
        }
        return master;
    }

    static Media parseMedia(File file, String url, String base) throws IOException {
        Media media = new Media();
        List<String> maps = new ArrayList<>();
        double duration = -1;
        for (String line : lines(file)) {
            if (line.startsWith("#EXT-X-MAP:")) {
                String uri = attributes(line).get("URI");
                String path = uri != null ? relative(uri, url, base) : null;
                // An init segment counts once, where it first appears.
                if (path != null && !maps.contains(path)) {
                    maps.add(path);
                    media.files.add(path);
                    media.durations.add(0.0);
                }
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                duration = Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
            } else if (duration >= 0 && !line.startsWith("#")) {
                media.files.add(relative(line, url, base));
                media.durations.add(duration);
                media.totalDuration += duration;
                duration = -1;
            }
        }
        return media;
    }

    /** The non-empty lines of a playlist, trimmed; throws when it does not start with #EXTM3U. */
    private static List<String> lines(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A leading byte-order mark is allowed, as RvpHttp.isPlaylist allows it.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        if (!text.startsWith("#EXTM3U")) throw new IOException("Not a playlist: " + file);
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\r?\n|\r")) {
            line = line.trim();
            if (!line.isEmpty()) lines.add(line);
        }
        return lines;
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.startsWith("\"")) value = value.substring(1, value.length() - 1);
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }

    /** uri resolved against url, as a path under base; throws when it lies outside base. */
    private static String relative(String uri, String url, String base) throws IOException {
        String resolved = UriUtil.resolve(url, uri);
        if (!resolved.startsWith(base)) {
            throw new IOException("Outside " + base + ": " + uri);
        }
        return resolved.substring(base.length());
    }
}
