package com.obsalia.royal.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RvpHls' rules: which playlists a master asks for, what a media playlist lists, and what it refuses. */
public class RvpHlsTest {

    private static final String BASE = "http://h/v/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File playlist(String text) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void masterTakesTheHighestBandwidthWithItsAudioGroupAndEverySubtitle() throws IOException {
        RvpHls.Master master = RvpHls.parseMaster(playlist("\uFEFF#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"lo\",NAME=\"a\",URI=\"lo/a.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"hi\",NAME=\"b\",URI=\"../v/hi/a.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Fr\",URI=\"http://h/v/s/fr.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"En\",URI=\"s/en.m3u8?t=1\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=100,AUDIO=\"lo\"\nlo/v.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"hi\"\nhi/v.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900,AUDIO=\"lo\"\nhi/tie.m3u8\n"), BASE + "master.m3u8", BASE);
        assertEquals("hi/v.m3u8", master.primaryPlaylist);
        assertEquals(Arrays.asList("hi/v.m3u8", "hi/a.m3u8"), master.mediaPlaylists);
        assertEquals(Arrays.asList("Fr", "En"), new ArrayList<>(master.subtitlePlaylists.keySet()));
        assertEquals(Arrays.asList("s/fr.m3u8", "s/en.m3u8?t=1"), new ArrayList<>(master.subtitlePlaylists.values()));

        // Renditions without a variant make a master with no primary; a media playlist is no master.
        assertNull(RvpHls.parseMaster(playlist("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"a\"\n"),
                BASE + "master.m3u8", BASE).primaryPlaylist);
        assertNull(RvpHls.parseMaster(playlist(VideoTestSupport.MEDIA), BASE + "master.m3u8", BASE));
    }

    @Test
    public void mediaListsTheInitSegmentOnceThenEachSegmentWithItsDuration() throws IOException {
        RvpHls.Media media = RvpHls.parseMedia(playlist("#EXTM3U\r\n#EXT-X-MEDIA-SEQUENCE:0\r\n"
                + "#EXT-X-MAP:URI=\"init.mp4\"\r\n#EXTINF:2.5,first\r\n0.m4s\r\n"
                + "#EXT-X-MAP:URI=\"init.mp4\"\r\n#EXTINF:1.5,\r\n#EXT-X-BYTERANGE:10@0\r\n1.m4s\r\n#EXT-X-ENDLIST\r\n"),
                BASE + "a/p.m3u8", BASE);
        assertEquals(Arrays.asList("a/init.mp4", "a/0.m4s", "a/1.m4s"), media.files);
        assertEquals(Arrays.asList(0.0, 2.5, 1.5), media.durations);
        assertEquals(4.0, media.totalDuration, 1e-9);
    }

    @Test
    public void aUriOutsideTheBaseOrAFileThatIsNoPlaylistThrows() throws IOException {
        String[] masters = {"#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhttp://other/v/v.m3u8\n",
                "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"x\",URI=\"../s.m3u8\"\n", "<html>"};
        for (String text : masters) {
            try {
                RvpHls.parseMaster(playlist(text), BASE + "master.m3u8", BASE);
                fail(text);
            } catch (IOException expected) {
            }
        }
        try {
            RvpHls.parseMedia(playlist("#EXTM3U\n#EXTINF:1,\n/x/0.ts\n"), BASE + "p.m3u8", BASE);
            fail();
        } catch (IOException expected) {
        }
    }
}
