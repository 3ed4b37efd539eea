/*
 * Unit-tests Playlist on its own: moving through tracks under each repeat and shuffle mode,
 * content versus identity comparison, item lookup, the JSON file store, and the expander that
 * reads remote M3U lists. playlist() builds lists of plain asset items, files go to the
 * Robolectric application's private storage, and one test serves an extended M3U body from a local
 * HTTP server.
 */
package com.cyrevik.nihayat_alalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Items are t0.wav, t1.wav and so on, titled T0, T1, all ASSET with empty descriptions, so two
     * calls with the same arguments build equal content.
     */
    private static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; ++i) {
            items.add(new AudioItem("t" + i + ".wav", "T" + i, "", AudioItem.Type.ASSET));
        }
        return new Playlist(id, "p", items);
    }

    /**
     * Fails the test when advance reports no move, and otherwise returns the index it landed on.
     */
    private static int advance(Playlist playlist, Playlist.AdvanceType type) {
        assertTrue(playlist.advance(type));
        return playlist.getCurrentIndex();
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist p = playlist("Audio24471/p", 3);
        p.setCurrentIndex(2);
        // At the last index with repeat off, an automatic advance refuses and stays on 2.
        assertFalse(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 on an AUTOMATIC advance, but a MANUAL advance still moves on
        // and wraps from 2 to 0.
        assertEquals(2, advance(p, Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, advance(p, Playlist.AdvanceType.MANUAL));
        // Under ONE_TRACK, previous from 0 succeeds but stays on 0; under ALL_TRACKS, below, it
        // wraps to 2.
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, advance(p, Playlist.AdvanceType.AUTOMATIC));
    }

    @Test
    public void shufflePlaysEachTrackOnceInItsOwnOrder() {
        Playlist p = playlist("Audio24471/p", 12);
        // hasSameOrder compares track order. With 12 tracks, the chance that a shuffle keeps the
        // original order is 1 in 12!, or 1 in 479001600.
        assertTrue(p.hasSameOrder(playlist("Audio24471/p", 12)));
        p.shuffle();
        assertFalse(p.hasSameOrder(playlist("Audio24471/p", 12)));
        assertTrue(p.hasSameOrder(p));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<Integer>();
        List<Integer> sequential = new ArrayList<Integer>();
        // Under SHUFFLE, manual advances visit every one of the 12 indexes exactly once and then
        // return false.
        while (p.advance(Playlist.AdvanceType.MANUAL)) {
            sequential.add(played.size());
            played.add(p.getCurrentIndex());
        }
        assertEquals(12, new HashSet<Integer>(played).size());
        assertEquals(12, played.size());
        assertNotEquals(sequential, played);
        // After the last shuffled track, previous goes back to the eleventh one played,
        // played.get(10).
        assertTrue(p.previous());
        assertEquals(played.get(10).intValue(), p.getCurrentIndex());
    }

    @Test
    public void sameListIsNotTheSamePlaylistAndItemsAreFoundByTrackOrUri() {
        Playlist a = playlist("Audio24471/p", 2);
        Playlist b = playlist("Audio24471/p", 2);
        // isSameAs compares id and content, so separately built equal lists pass it; matches fails
        // for them and holds only for a list compared with itself here.
        assertTrue(a.isSameAs(b));
        assertFalse(a.matches(b));
        assertTrue(a.matches(a));
        // A different id, or null, is never the same playlist.
        assertFalse(a.isSameAs(playlist("Audio24472/p", 2)) || a.isSameAs(null));

        // Lookup by item ignores the description but not the type: the same file as REMOTE is not
        // found.
        assertEquals(1, a.indexOf(new AudioItem("t1.wav", "T1", "other text", AudioItem.Type.ASSET)));
        assertEquals(-1, a.indexOf(new AudioItem("t1.wav", "T1", "", AudioItem.Type.REMOTE)));
        assertEquals(1, a.indexOf("t1.wav"));
        assertEquals(-1, a.indexOf("t9.wav"));
        // Indexes out of range give null rather than throwing.
        assertNull(a.getItem(-1));
        assertNull(a.getItem(2));
    }

    @Test
    public void storeRoundTripsJsonAndStopsWhenMissingOrCancelled() throws IOException {
        Playlist p = playlist("Audio24471/p", 2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.className = "Audio24471";
        p.basePath = "base";
        p.getItem(1).artist = "Artist";
        new Playlist.PlaylistFileStore(p).write(context, "p.json");

        Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
        // open reads only the file's modification time into lastModified; read then builds a new
        // Playlist from the file.
        store.open(context, "p.json");
        assertEquals(context.getFileStreamPath("p.json").lastModified(), store.lastModified);
        Playlist back = store.read(context);
        assertTrue(back.isSameAs(p) && back.matches(back));
        assertEquals("p", back.name);
        assertEquals(2, back.size());
        assertTrue(back.getItem(1).matches(p.getItem(1)));
        assertEquals("Artist", back.getItem(1).artist);
        assertEquals(1, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals("Audio24471", back.className);
        assertEquals("base", back.basePath);
        // fileSuffix was never set, so it reads back as null.
        assertNull(back.fileSuffix);

        try {
            new Playlist.PlaylistFileStore().open(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        Playlist.PlaylistFileStore cancelled = new Playlist.PlaylistFileStore(p);
        // The CANCELLED state makes write throw InterruptedIOException without creating the file,
        // and makes read return null even after a successful open.
        cancelled.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
        try {
            cancelled.write(context, "cancelled.json");
            fail();
        } catch (InterruptedIOException expected) {
        }
        assertFalse(context.getFileStreamPath("cancelled.json").exists());
        cancelled.open(context, "p.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.read(context));
    }

    @Test
    public void expanderFetchesRemotePlaylistAndBuildsNothingFromUnreadableOne() throws IOException {
        new Playlist.Builder(context);
        String[] one = {"Listed"};
        // A list entry that cannot be read builds no playlist at all: build returns null rather
        // than an empty list.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio24471/p", "p")
                .addTracks(new String[] {"missing.m3u"}, one, one, new String[] {"playlist"});
        assertNull(missing.build());

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // In extended M3U, the #EXTINF title names the URL that follows it, while near.wav has
            // no title line.
            byte[] body = "#EXTM3U\n#EXTINF:3,Far tone\nhttp://localhost/far.wav\nnear.wav\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/list.m3u";
            Playlist p = new Playlist.PlaylistExpander("Audio24471/p", "p")
                    .addTracks(new String[] {url}, one, one, new String[] {"playlist"}).build();
            assertEquals(2, p.size());
            assertEquals("Far tone", p.getItem(0).title);
            assertEquals(AudioItem.Type.REMOTE, p.getItem(0).type);
            // Without #EXTINF, the entry's title is its file name and it is an asset, and it takes
            // its description from the listed arrays.
            assertEquals("near.wav", p.getItem(1).title);
            assertEquals(AudioItem.Type.ASSET, p.getItem(1).type);
            assertEquals("Listed", p.getItem(1).description);
        } finally {
            server.stop(0);
        }
    }
}
