/*
 * Checks the Playlist rules the managers and the player use without any screen. parseEntries reads
 * m3u and pls text into file and title pairs. addTracks with the "playlist" type fetches a list
 * from a local HttpServer and puts its entries in place of that row. advance and previous move the
 * index under each repeat and shuffle mode.
 */
package com.callera.kendangkoplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the managers and the player rest on: playlist files, remote playlists, advancing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void m3uAndPlsEntriesKeepTheirOrderAndTitles() {
        // The byte order mark, CRLF endings, the #EXTM3U header, blank lines and comment lines are
        // all skipped. An #EXTINF title attaches to the next entry, and an entry without one gets
        // a null title.
        List<String[]> m3u = Playlist.PlaylistBuilder.parseEntries(
                "\uFEFF#EXTM3U\r\n#EXTINF:12,One\r\na.mp3\r\n\r\n# a comment\r\nsub/b.wav\r\n");
        assertEquals(2, m3u.size());
        assertArrayEquals(new String[] {"a.mp3", "One"}, m3u.get(0));
        assertArrayEquals(new String[] {"sub/b.wav", null}, m3u.get(1));

        // Entries are ordered by number, not by line order and not as text: file1, File2, File10
        // come out as 1, 2, 10. The lowercase key is accepted, and Title10 attaches although it
        // comes before File10. NumberOfEntries=2 does not cap the three entries, and Length and
        // Version are ignored.
        List<String[]> pls = Playlist.PlaylistBuilder.parseEntries(
                "[playlist]\nNumberOfEntries=2\nFile2=http://h/b\nTitle10=Ten\nFile10=c.mp3\nfile1=a.mp3\nLength1=-1\nVersion=2\n");
        assertEquals(3, pls.size());
        assertArrayEquals(new String[] {"a.mp3", null}, pls.get(0));
        assertArrayEquals(new String[] {"http://h/b", null}, pls.get(1));
        assertArrayEquals(new String[] {"c.mp3", "Ten"}, pls.get(2));
    }

    @Test
    public void aRemotePlaylistIsReplacedByTheTracksItListsUnlessItFailsOrIsCancelled() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port it chose.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Created before the handlers so the /cancel.m3u handler can cancel this builder while its
        // fetch is under way.
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("c", "C");
        server.createContext("/list.pls", exchange -> {
            byte[] body = ("[playlist]\nFile1=music/a.mp3\nTitle1=A\nFile2=" + base + "/live\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/cancel.m3u", exchange -> {
            cancelled.cancel();
            byte[] body = "a.mp3\nb.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // One asset row plus one playlist row. The playlist row is expected to become the two
            // entries of list.pls, giving a size of 3.
            Playlist playlist = new Playlist.PlaylistBuilder("r", "R").addTracks(context,
                    new String[] {"kendang1.wav", base + "/list.pls"}, new String[] {"K", "Radio"},
                    new String[] {"k", "radio"}, new String[] {"asset", "playlist"}).build();
            assertEquals(3, playlist.size());
            AudioItem file = playlist.getItem(1);
            // The relative entry is resolved against the server's base. It takes its title from
            // the pls and its description from the playlist row.
            assertEquals(base + "/music/a.mp3", file.url);
            assertEquals("A", file.title);
            assertEquals("radio", file.description);
            assertTrue(file.isCacheable());
            AudioItem live = playlist.getItem(2);
            assertEquals(base + "/live", live.url);
            // The extensionless http entry is expected to be treated as a live stream.
            assertTrue(live.stream.isLive());

            // No context serves /gone.m3u, so HttpServer answers 404 and build() returns null.
            assertNull(new Playlist.PlaylistBuilder("g", "G").addTracks(context, new String[] {base + "/gone.m3u"},
                    new String[] {"G"}, new String[] {""}, new String[] {"playlist"}).build());

            // The fetch itself succeeds, but the cancel made during it makes build() return null.
            assertNull(cancelled.addTracks(context, new String[] {base + "/cancel.m3u"}, new String[] {"C"},
                    new String[] {""}, new String[] {"playlist"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void advanceObeysRepeatAndShuffle() {
        Playlist playlist = new Playlist.PlaylistBuilder("a", "A").addTracks(context, new String[] {"1", "2", "3"},
                new String[] {"1", "2", "3"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
        // At the last index with no repeat, a completed track does not advance and the index stays
        // 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track on completion. A MANUAL advance still moves on,
        // wrapping from 2 to 0, and previous wraps from 0 back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with ALL_TRACKS must visit all three indices in three completed advances and
        // then come back to index 2, where it started.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.currentIndex());
            assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        }
        assertEquals(3, played.size());
        assertEquals(2, playlist.currentIndex());
    }
}
