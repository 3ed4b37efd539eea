/*
 * Exercises AudioCacheService against a local HTTP server: it queues a download, follows the
 * status broadcasts, reads the stored file back, deletes it, refuses HTML served under an .mp3
 * name, and reloads the catalogue from a file in a new instance. The work runs in an IntentService
 * that the cache starts. runNextService takes that start request from the shadow application and
 * runs it synchronously, then idles the main looper so its broadcasts are delivered before the
 * assertions run.
 */
package com.cyrevik.nihayat_alalam;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioCacheService as the screens do, doing Android's part (starting services) by hand. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.cyrevik.nihayat_alalam.extra.";
    /**
     * This array is the body of every response, and the downloaded file must match it byte for
     * byte.
     */
    private final byte[] audio = new byte[50000];
    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /** Serves audio/mpeg, and text/html for /page.mp3. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /page.mp3 is labelled as HTML, so the cache sees an .mp3 URL whose content type
            // is not audio.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes the JDK server send a chunked body, so the client reads until
            // the stream ends.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(audio);
            body.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service the app started, as Android would, and delivers its broadcasts. */
    private void runNextService() throws Exception {
        Intent intent = shadowOf(application).getNextStartedService();
        // The class name is resolved reflectively, so whichever IntentService the app started is
        // the one that runs.
        Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // handleIntent calls onHandleIntent on this thread, so the transfer or load has finished
        // when it returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        idle();
    }

    /**
     * Collects the STATUS extras of status-change broadcasts about one URI, in the order they were
     * sent, and skips other files and other actions.
     */
    private List<String> broadcastStatuses(String uri) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if ("com.cyrevik.nihayat_alalam.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadKeepsFileRefusesHtmlAndDeletes() throws Exception {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = service.get();
        String uri = url("song.mp3");
        // The transfer itself happens only in runNextService, after which the statuses must read
        // QUEUED, DOWNLOADING, DOWNLOADED in that order.
        assertTrue(cache.download(uri, false, true));
        runNextService();
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcastStatuses(uri));
        assertTrue(cache.isDownloaded(uri));
        String path = cache.getPath(uri);
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // If several DOWNLOADED broadcasts were sent, the last one is kept.
        Intent downloaded = null;
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if ("com.cyrevik.nihayat_alalam.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction())) {
                downloaded = intent;
            }
        }
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));

        // Deletion runs as an AsyncTask. A direct executor runs its background part at once, and
        // idle() delivers its main-thread completion. The override stays in place for the deletion
        // at the end of this test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(cache.deleteCachedFile(uri));
        idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));

        String page = url("page.mp3");
        // HTML behind an .mp3 name ends in ERROR, and no file is left at the path the cache
        // reports.
        cache.download(page, false, false);
        runNextService();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
        assertFalse(cache.isDownloaded(page));
        assertFalse(new File(cache.getPath(page)).exists());

        // A deletion that ends after the service is destroyed still removes the file.
        cache.download(uri, false, false);
        runNextService();
        path = cache.getPath(uri);
        assertTrue(cache.deleteCachedFile(uri));
        service.destroy();
        idle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void catalogueSurvivesRestart() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        String uri = url("song.mp3");
        // This status goes into the catalogue in use before switchCache. Once a.dat is loaded, the
        // URI is unknown.
        first.get().setStatus(uri, CacheItem.Status.STOPPED);
        first.get().switchCache("a.dat");
        // switchCache starts a service to load the file, so the catalogue changes only once that
        // service runs.
        runNextService();
        // a.dat does not exist yet: the loaded catalogue is empty.
        assertFalse(first.get().contains(uri));
        first.get().download(uri, false, false);
        runNextService();
        String path = first.get().getPath(uri);
        // Destroying the first instance starts one more service request, and running it is what
        // lets the second instance find the entry in a.dat.
        first.destroy();
        runNextService();

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.switchCache("a.dat");
        runNextService();
        assertTrue(second.isDownloaded(uri));
        assertEquals(path, second.getPath(uri));
        // The downloaded file is removed by hand because no cache deletion runs in this test.
        assertTrue(new File(path).delete());
    }
}
