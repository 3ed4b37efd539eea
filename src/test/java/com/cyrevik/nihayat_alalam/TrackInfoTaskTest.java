/*
 * Runs the track-info tasks against a local HTTP server and Robolectric's metadata shadow and
 * records every callback in two lists: events for warnings and finish calls in order, results for
 * what a task delivers. ShoutcastInfoTask reads a stream server's 7.html status page and gives a
 * LoadedTrack or warns with the stream URI and a code; AssetMetadataTask reads tags from an asset
 * descriptor and closes it. Each task is run to completion and the main looper idled, so every
 * callback has fired before the lists are checked.
 */
package com.cyrevik.nihayat_alalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Shared by all callbacks, so the assertions also fix the order in which a warning and its
     * finish arrive.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    /** A screen's callbacks without an error method: an error must still report (no track). */
    private final LoaderCallbacks callbacks = track -> events.add("finished " + track);
    /**
     * Receives the TrackMetadata from an asset lookup.
     */
    private final TrackInfoCallback tags = metadata -> results.add(metadata);
    /**
     * Receives the LoadedTrack from a status lookup and records warnings as "warning <uri>
     * <code>".
     */
    private final TrackLoader.TrackListener listener = new TrackLoader.TrackListener() {
        @Override
        public void onTrackLoaded(LoadedTrack track) {
            results.add(track);
        }

        @Override
        public void onWarning(String uri, int code) {
            events.add("warning " + uri + " " + code);
        }
    };

    private HttpServer server;
    private String stream;
    /** The 7.html the server gives (null: 404); served only to a browser-like User-Agent. */
    private volatile String page;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the stream URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A 404 is sent when there is no page or the User-Agent does not start with "Mozilla",
            // so a task that sends no such agent always sees a 404; -1 as the length sends headers
            // with no body.
            exchange.sendResponseHeaders(page != null && String.valueOf(agent).startsWith("Mozilla") ? 200 : 404,
                    body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        stream = "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private <P> void run(TrackInfoTask<P> task, P param) throws Exception {
        // get with a ten second limit waits for the background work; idling the main looper then
        // runs the callbacks posted from it.
        task.execute(param);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shoutcastReadsTheStreamServersStatusPage() throws Exception {
        // The first six comma fields are read in order as current, status, peak, max, unique and
        // bitrate, so 12, 1, 30, 100, 9 and 128, and everything after them, commas included, is
        // the song title.
        page = "<html><body>12,1,30,100,9,128,Band - Song, Live, 1999</body></html>";
        run(new ShoutcastInfoTask(listener, callbacks), stream);

        assertTrue(events.isEmpty());
        LoadedTrack track = (LoadedTrack) results.get(0);
        assertEquals("Band - Song, Live, 1999", track.getSongTitle());
        assertEquals(12, track.currentListeners);
        assertEquals(1, track.status);
        assertEquals(30, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
    }

    @Test
    public void shoutcastFailuresWarnWithTheStreamUriThenReportNoTrack() throws Exception {
        // A missing page gives a 404 and warning code -1, a body with no comma fields and one with
        // the non-number "x" both give -3, and each warning is followed by a finish with no track.
        page = null;
        run(new ShoutcastInfoTask(listener, callbacks), stream);
        page = "<html><body>Not found</body></html>";
        run(new ShoutcastInfoTask(listener, callbacks), stream);
        page = "<html><body>1,1,x,1,1,128,Song</body></html>";
        run(new ShoutcastInfoTask(listener, callbacks), stream);

        assertEquals(Arrays.asList("warning " + stream + " -1", "finished null",
                "warning " + stream + " -3", "finished null",
                "warning " + stream + " -3", "finished null"), events);
        assertTrue(results.isEmpty());
    }

    @Test
    public void assetTagsAreReadAndDescriptorClosedFailureReportsNoTrack() throws Exception {
        // The same asset descriptor that is run below is used to key the shadow's metadata.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio24471/intro.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        run(new AssetMetadataTask(tags, callbacks), afd);

        TrackMetadata metadata = (TrackMetadata) results.get(0);
        // No year was registered, so it reads as an empty string and the joined text ends with a
        // space.
        assertEquals("Band Album ", metadata.artist + " " + metadata.album + " " + metadata.year);
        // The task closes the descriptor once it has read the tags.
        assertFalse(afd.getFileDescriptor().valid());
        assertTrue(events.isEmpty());

        AssetFileDescriptor bad = RuntimeEnvironment.getApplication().getAssets().openFd("Audio24471/intro.wav");
        // Registering an exception for this source makes reading its tags fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getFileDescriptor(),
                bad.getStartOffset(), bad.getLength()), new IllegalArgumentException("unreadable"));
        run(new AssetMetadataTask(tags, callbacks), bad);
        // The failure produces only a finish with no track and delivers no metadata, so results
        // still holds just the first lookup's entry.
        assertEquals(Arrays.asList("finished null"), events);
        assertEquals(1, results.size());
    }
}
