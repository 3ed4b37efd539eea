/*
 * Runs the same three tests against the four manager classes Audio24471_PlaylistManager to
 * Audio24474_PlaylistManager, chosen by the parameter n. Each manager is an IntentService reached
 * only by reflection: static methods read its status and get or set the current playlist, and
 * onHandleIntent is invoked directly with intents built the way the screens build them. The
 * broadcasts sent during one call are sliced from the shadow application's list, so each check
 * sees only that call's output.
 */
package com.cyrevik.nihayat_alalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Drives each screen's playlist manager with the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.";
    /**
     * The prefix the expanded remote URIs are expected to have; the test only compares strings and
     * never contacts this host.
     */
    private static final String HOST = "http://localhost:8765/";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio2447{0}")
    public static Collection<Object[]> screens() {
        // n runs from 1 to 4 and picks the screen, its action prefix, its playlist key and its
        // save file.
        return Arrays.asList(new Object[][] {{1}, {2}, {3}, {4}});
    }

    private final int n;
    private final String prefix;
    private final String key;
    private final String file;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<?> manager;

    public PlaylistManagerTest(int n) throws ClassNotFoundException {
        this.n = n;
        prefix = "com.cyrevik.nihayat_alalam.Audio2447" + n + ".PlaylistManager";
        key = "Audio2447" + n + "/playlist_238266_62321_2447" + n;
        file = "Audio2447" + n + "_playlist.json";
        // If a manager class is absent, Class.forName throws and construction fails for that case.
        manager = Class.forName("com.cyrevik.nihayat_alalam.Audio2447" + n + "_PlaylistManager");
    }

    /**
     * Looks up a declared one-argument method by its exact parameter type and makes it callable
     * even if it is private; a null target calls a static method.
     */
    private Object call(String method, Class<?> type, Object target, Object arg) throws Exception {
        Method m = manager.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    private PlaylistStatus status() throws Exception {
        // Managers 1 and 2 name the static status reader readStatus, and managers 3 and 4 name it
        // getStatus; both take a ContextWrapper.
        return (PlaylistStatus) call(n <= 2 ? "readStatus" : "getStatus", ContextWrapper.class, null, app);
    }

    private Playlist current() throws Exception {
        Method m = manager.getDeclaredMethod("getCurrentPlaylist");
        m.setAccessible(true);
        return (Playlist) m.invoke(null);
    }

    /** What the screen hands the manager before EXPAND: a playlist with only its key. */
    private Playlist setBasePlaylist() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistKey = key;
        Playlist base = builder.build();
        call("setCurrentPlaylist", Playlist.class, null, base);
        return base;
    }

    private Intent intent(String action) {
        // Every intent carries the save file name and a one-day maximum age, against which LOAD
        // judges the file FRESH or STALE.
        return new Intent(prefix + ".action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    }

    private Intent expandIntent() {
        Intent intent = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Array names follow Audio2447n_track_files, _titles, _descriptions and _types;
            // getIdentifier returns 0 for a missing array.
            String name = "Audio2447" + n + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private IntentService service(Intent intent) {
        // create() runs only onCreate; handle() calls onHandleIntent itself instead of leaving it
        // to the service's worker.
        return Robolectric.buildIntentService((Class<IntentService>) manager, intent).create().get();
    }

    /** Runs the intent as the worker thread does; returns the broadcasts it sent. */
    private List<Intent> handle(IntentService service, Intent intent) throws Exception {
        // Counting the broadcasts first lets this method return only those this call sent, without
        // clearing the shared list.
        int before = shadowOf(app).getBroadcastIntents().size();
        call("onHandleIntent", Intent.class, service, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return new ArrayList<Intent>(sent.subList(before, sent.size()));
    }

    private List<Intent> handle(Intent intent) throws Exception {
        return handle(service(intent), intent);
    }

    private void assertBroadcast(Intent sent, String what, String extra, String value) {
        assertEquals(prefix + ".broadcast." + what, sent.getAction());
        assertEquals(value, sent.getStringExtra(EXTRA + extra));
    }

    @Test
    public void expandsScreenArraysSavesThemAndLoadsTheFileWhileFresh() throws Exception {
        setBasePlaylist();
        List<Intent> sent = handle(expandIntent());
        // Expansion sends two broadcasts, expanded and then saved, because the intent asks to save
        // after expanding.
        assertEquals(2, sent.size());
        assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", "PLAYLIST_ID", key);
        assertBroadcast(sent.get(1), "PLAYLIST_SAVED", "FILENAME", file);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        // Local entries stay as bare asset names, while remote ones carry the HOST prefix.
        List<String> uris = Arrays.asList("intro.wav", HOST + "files/remote1.wav", HOST + "live", "chime.wav",
                HOST + "files/remote2.wav");
        assertEquals(uris, uris(expanded));
        assertEquals("Chime", expanded.getItem(3).title);
        assertEquals(AudioItem.Type.REMOTE, expanded.getItem(4).type);
        File saved = app.getFileStreamPath(file);
        assertTrue(saved.exists());

        sent = handle(intent("LOAD"));
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "PLAYLIST_LOADED", "FILENAME", file);
        assertEquals(PlaylistStatus.FRESH, status());
        // LOAD builds a new Playlist from the file: a different object that isSameAs the expanded
        // one and has the same URIs.
        assertTrue(current() != expanded && current().isSameAs(expanded));
        assertEquals(uris, uris(current()));

        // Backdating the file by two days puts it past the one-day maximum age, so LOAD refuses it
        // as STALE.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        sent = handle(intent("LOAD"));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        assertEquals(PlaylistStatus.STALE, status());

        // Once the file is gone, LOAD reports NOT_FOUND instead.
        assertTrue(saved.delete());
        sent = handle(intent("LOAD"));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND");
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void savesCurrentPlaylist() throws Exception {
        setBasePlaylist();
        // SAVE writes whatever playlist is current, which here is the unexpanded base.
        List<Intent> sent = handle(intent("SAVE"));
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "PLAYLIST_SAVED", "FILENAME", file);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath(file).exists());
    }

    /** Every manager reports CANCELLED_EXPANDING once, and only that. */
    @Test
    public void cancelBeforeExpandLeavesPlaylistUnexpanded() throws Exception {
        Playlist base = setBasePlaylist();
        Intent cancel = intent("CANCEL");
        IntentService service = service(cancel);
        // CANCEL goes through onStartCommand, then EXPAND is handled on the same instance, so the
        // test checks that the earlier cancel stops the later expansion.
        service.onStartCommand(cancel, 0, 1);
        List<Intent> sent = handle(service, expandIntent());
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "CANCELLED_EXPANDING");
        assertEquals(key, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The cancelled expansion leaves this same base object as current and writes no file.
        assertSame(base, current());
        assertFalse(app.getFileStreamPath(file).exists());
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); ++i) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }
}
