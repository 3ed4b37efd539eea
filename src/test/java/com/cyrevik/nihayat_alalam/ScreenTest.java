/*
 * Runs every test once for each playlist screen class, Audio24471 to Audio24474, under
 * Robolectric, with a MediaHost on localhost port 8765 serving the remote tracks and the live
 * stream. Before each test a fresh MediaHost and AppHost start, the AppHost opens the screen and
 * gives back its AudioService, and after each test the media host stops and the audio cache
 * directory is emptied so downloads do not carry over. Tests act through helpers that click views,
 * lay out and read list rows, and choose context or options menu entries, then call host.run or
 * host.runFor before they check the player, the cache service, toasts, dialogs and started
 * intents.
 */
package com.cyrevik.nihayat_alalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.cyrevik.nihayat_alalam.stubs.MediaHost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/** The jobs of each playlist screen, run through the screen as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The name pattern puts the screen's simple name in each test's label, so a failure shows
     * which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each string must be the simple name of an Activity subclass in this package; the
        // constructor resolves it.
        return Arrays.asList(new Object[][] {{"Audio24471"}, {"Audio24472"}, {"Audio24473"}, {"Audio24474"}});
    }

    /**
     * Built from the parameter: for "Audio24473" it loads com.cyrevik.nihayat_alalam.Audio24473
     * and fails with ClassCastException if that class is not an Activity.
     */
    private final Class<? extends Activity> screenClass;
    /**
     * host, screen and player are set up again before every test; tests that restart the media
     * host must assign mediaHost so the teardown stops the running one.
     */
    private AppHost host;
    private Activity screen;
    private AudioService player;
    private MediaHost mediaHost;

    public ScreenTest(String screen) throws ClassNotFoundException {
        screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
    }

    @Before
    public void open() {
        // The media host starts before the screen opens, because a screen may reach remote URLs as
        // soon as it loads its playlist.
        mediaHost = MediaHost.start();
        host = new AppHost();
        screen = host.open(screenClass);
        player = host.service(AudioService.class);
    }

    @After
    public void stopMediaHostAndEmptyCache() {
        mediaHost.stop();
        // Only entries directly inside the cache directory are deleted, and File.delete leaves a
        // non-empty subdirectory in place.
        for (File file : new File(AudioCacheMap.EMPTY.getCacheDirectory()).listFiles()) {
            file.delete();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Measuring and laying out the RecyclerView at 1000 by 2000 makes it bind view holders;
     * findViewHolderForAdapterPosition returns null for a row that was not laid out, so every row
     * a test reads must fit in that area.
     */
    private View row(int index) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * After the click the host runs for one second of time, so playback moves about one second
     * between clicks made with this helper.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runFor(Duration.ofSeconds(1));
    }

    /** Opens a row's context menu as a long press does and chooses the entry with that title. */
    private boolean chooseFromRowMenu(int index, int titleRes) {
        // A fresh ContextMenuBuilder is filled by the row view itself, so it holds only the
        // entries the screen offers for that row in its current state.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            // Titles are matched against the resolved string of titleRes, not by item id; a false
            // return lets a test check that an entry is not offered.
            if (screen.getString(titleRes).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                host.run();
                return true;
            }
        }
        return false;
    }

    private Menu optionsMenu() {
        return shadowOf(screen).getOptionsMenu();
    }

    private void chooseOption(int id) {
        // The click goes through the shadow's options menu, and host.run follows so the choice has
        // taken effect before the caller checks it.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    @Test
    public void listShowsExpandedPlaylistAndRefreshSpins() {
        // Rows are expected in this order, so row indexes used elsewhere stand for these tracks: 0
        // Intro, 1 and 4 the remote tones, 2 the live tone, 3 Chime.
        String[] titles = {"Intro", "Remote tone", "Live tone", "Chime", "Remote tone two"};
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(titles.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; ++i) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // Choosing refresh expands its action view as a spinner; it must collapse again once
        // host.run has let the refresh finish.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void tappingRowPlaysItAndControlsFollowPlayer() {
        row(0).performClick();
        // 5.5 seconds of run time shows as 0:05, so the current time is shown in whole seconds
        // without rounding up.
        host.runFor(Duration.ofMillis(5500));
        assertTrue(player.isPlaying());
        assertEquals("Intro", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertEquals("0:05", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds, so a progress value of 60000
        // means one minute in.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Dragging the seek bar seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals(60000, player.getPosition());
        assertEquals("1:00", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Seeking to 60000, a pause click with one second run while paused, then a play click with
        // one second of playing gives about 61000, within 500 ms.
        assertEquals(61000, player.getPosition(), 500);

        click(R.id.next);
        assertEquals("Remote tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Intro", text(R.id.track_title));

        chooseOption(R.id.stop);
        assertTrue(player.isIdle());
        // After stop the title is empty and the play button shows again, as on a screen that has
        // not played yet.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playBeforeChoosingARowPlaysTheFirstTrack() {
        // With no row chosen yet, play starts at the top of the playlist.
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Intro", text(R.id.track_title));
    }

    @Test
    public void broadcastsNamingNoKnownStatusOrStateChangeNothing() {
        // Confirms the playlist is loaded first, so an ignored broadcast cannot pass just because
        // nothing was there to change.
        assertTrue(player.getPlaylist().size() > 0);
        String prefix = "com.cyrevik.nihayat_alalam.";
        // An ERROR broadcast with a status the screen does not know, a STATE_CHANGED with no state
        // extra and one with an unknown state; afterwards play must still work as usual.
        screen.sendBroadcast(new Intent(prefix + screenClass.getSimpleName() + ".PlaylistManager.broadcast.ERROR")
                .putExtra(prefix + "PlaylistManager.extra.STATUS", "UNHEARD_OF"));
        screen.sendBroadcast(new Intent(prefix + "broadcast.STATE_CHANGED"));
        screen.sendBroadcast(new Intent(prefix + "broadcast.STATE_CHANGED").putExtra(prefix + "extra.STATE", "Rewinding"));
        host.run();
        click(R.id.play);
        assertEquals("Intro", text(R.id.track_title));
    }

    @Test
    public void remoteTrackThatEndedTheListPlaysAgainFromTheStart() {
        // Row 4 is the last track; running one second past TRACK_MILLIS lets it end, and the
        // player goes idle instead of moving on.
        row(4).performClick();
        host.runFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 1000));
        assertTrue(player.isIdle());
        row(4).performClick();
        host.runFor(Duration.ofSeconds(1));
        assertTrue(player.isPlaying());
        // Tapping it again starts from the beginning: one second of play gives about 1000 ms, not
        // a position past the end.
        assertEquals(1000, player.getPosition(), 500);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        // One shuffle click turns shuffle on; repeat cycles from off to the current song and then
        // to all songs, and each step shows its own toast.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The modes chosen before anything played reach the player once a row is tapped.
        row(0).performClick();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        chooseOption(R.id.repeat_mode_off);
        chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        chooseOption(R.id.repeat_mode_single);

        // A new screen starts with the modes chosen last.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(screenClass).setup();
        host.run();
        Menu menu = shadowOf(again.get()).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the menu's checked states reflect the saved
        // modes.
        again.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromMenuAndRowAndGotoCurrentTrack() {
        row(0).performClick();
        host.runFor(Duration.ofSeconds(1));
        chooseOption(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Sharing from the options menu names the playing track by title only.
        assertEquals(screen.getString(R.string.listening_to, "Intro"), shared.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_share));
        shared = shadowOf(screen).getNextStartedActivity();
        // Sharing a remote row puts its URL after the title.
        assertEquals(screen.getString(R.string.listening_to, "Remote tone http://localhost:8765/files/remote1.wav"),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        chooseOption(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The track-info dialog's field; Android prepares the dialog each time it is shown, Robolectric once. */
    private String dialogText(int id) {
        // The latest dialog is taken to be the track-info dialog the caller just opened; the
        // screen's onPrepareDialog is called by reflection with id 2 so the fields are filled for
        // this track.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ReflectionHelpers.callInstanceMethod(screen, "onPrepareDialog", ClassParameter.from(int.class, 2),
                ClassParameter.from(Dialog.class, dialog));
        View view = dialog.findViewById(id);
        // A field that is not VISIBLE reads as "", so a hidden field and an empty one compare the
        // same.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTagsOfFilesAndStatusOfLiveStream() throws Exception {
        // With this transform a descriptor-based DataSource is keyed by its offset, so the one
        // built here matches the one the screen builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset folder follows the screen: substring(5) of "Audio24473" is "24473", so the
        // path becomes Audio24473/intro.wav.
        AssetFileDescriptor intro = screen.getAssets().openFd("Audio24471/intro.wav".replace("24471",
                screenClass.getSimpleName().substring(5)));
        DataSource bundled = DataSource.toDataSource(intro.getFileDescriptor(), intro.getStartOffset(), intro.getLength());
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertTrue(chooseFromRowMenu(0, R.string.audio_context_menu_track_info));
        assertEquals("Band", dialogText(R.id.artist_text));
        // No album was registered for the bundled file, so that field reads as "".
        assertEquals("", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));

        // The remote track's metadata is keyed by its URL with an empty header map.
        DataSource remote = DataSource.toDataSource("http://localhost:8765/files/remote1.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_track_info));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("A tone from the media host.", dialogText(R.id.description_text));

        // The stream's status page counts the listeners the media host has now.
        InputStream listener = new URL("http://localhost:8765/live").openStream();
        listener.read();
        assertTrue(chooseFromRowMenu(2, R.string.audio_context_menu_track_info));
        // For the live row the title field holds the row's title, a blank line, then the stream
        // title MediaHost.LIVE_TITLE.
        assertEquals("Live tone\n\n" + MediaHost.LIVE_TITLE, dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + "\n"
                + screen.getString(R.string.metadata_current_listeners, 1, 1)));
        listener.close();
    }

    @Test
    public void failedLookupSaysSoAndTheStreamIsNotAskedAgain() {
        // With the media host stopped, the lookup of the live stream's status fails.
        mediaHost.stop();
        assertTrue(chooseFromRowMenu(2, R.string.audio_context_menu_track_info));
        if (screenClass == Audio24472.class) {
            // Audio24472 says so in its own alert, whose OK closes the progress dialog.
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.unable_to_get_track_info_error), shadowOf(alert).getMessage().toString());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run();
            // After OK the screen no longer holds a dialog under id 3.
            assertNull(shadowOf(screen).getDialogById(3));
        } else {
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The other screens report the failure with a toast while the latest dialog is still a
            // ProgressDialog.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }

        // mediaHost is reassigned so the teardown stops this new host.
        mediaHost = MediaHost.start();
        assertTrue(chooseFromRowMenu(2, R.string.audio_context_menu_track_info));
        // With the host back, the dialog shows only the row's title and no status, so the stream
        // that failed is not looked up again.
        assertEquals("Live tone", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    private void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart with host.run between, about five seconds in all,
        // then fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            host.run();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void answerPermissionRequest(int result) {
        // Answers the most recent permission request; the permissions are granted in the
        // application only for PERMISSION_GRANTED, and the result goes to the screen with that
        // request's own code.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        ((android.support.v4.app.FragmentActivity) screen).onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[] {result});
        host.run();
    }

    private android.app.Application app() {
        return host.app;
    }

    /** The user's answer on the system screen that lets the app change system settings. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for refusal here, MODE_ALLOWED for consent, both for this app's uid
        // and package.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app(), type);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterThePermissionSteps() {
        // Storage is reported mounted so the sound can be written; settings start refused so the
        // screen must first ask for them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        assertTrue(chooseFromRowMenu(0, R.string.audio_context_menu_ringtone));
        // The user is asked to let the app change system settings, and does.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // Positive on the alert starts ACTION_MANAGE_WRITE_SETTINGS for a result; the mode is set
        // to allowed before that result comes back, as the system screen would leave it.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertNotNull(defaultSound(RingtoneManager.TYPE_RINGTONE));

        // Both permission steps are done now, so the notification and alarm sounds are set with no
        // further prompt.
        assertTrue(chooseFromRowMenu(0, R.string.audio_context_menu_notification_sound));
        assertTrue(chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound));
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedPermissionLeavesTheSoundUnset() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        assertTrue(chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The settings screen returns RESULT_CANCELED while settings stay refused, so no alarm
        // sound is set.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        host.run();
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        allowWriteSettings(true);
        // With settings allowed the alert is skipped, and refusing the runtime permission still
        // leaves the alarm unset.
        assertTrue(chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound));
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    /**
     * The first remote track, row 1 of the playlist.
     */
    private static final String REMOTE1 = "http://localhost:8765/files/remote1.wav";

    @Test
    public void downloadPlaysFromTheFileFromItsPositionAndIsDeleted() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The download has finished by the time chooseFromRowMenu returns, and the cached copy
        // must be the same length as the file the media host serves.
        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_download));
        assertTrue(cache.isDownloaded(REMOTE1));
        File file = new File(cache.getPath(REMOTE1));
        assertEquals(new File("stubs/media-host/files/remote1.wav").length(), file.length());

        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_play_download));
        host.runFor(Duration.ofSeconds(30));
        // AppHost.played names what the player opened, so this proves playback came from the local
        // file, not the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), AppHost.played);
        click(R.id.pause);
        // Pausing after 30 seconds stores the position in the cache item, within 500 ms.
        assertEquals(30000, cache.getItem(REMOTE1).progress, 500);

        // Played again, it resumes where it was left, until that position is cleared.
        chooseOption(R.id.stop);
        // Tapping the row after stop resumes at the stored position, about 30000.
        row(1).performClick();
        host.run();
        assertEquals(30000, player.getPosition(), 500);
        // Clearing the position resets both the cache item and the player's position to 0.
        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_clear_position));
        assertEquals(0, cache.getItem(REMOTE1).progress);
        assertEquals(0, player.getPosition(), 500);

        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_delete_download));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(REMOTE1));
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadLands() {
        // Row 4 is the second remote tone; choosing download-and-play fetches it and starts
        // playback from the cached path when the download completes.
        assertTrue(chooseFromRowMenu(4, R.string.audio_context_menu_download_and_play));
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://localhost:8765/files/remote2.wav";
        assertTrue(player.isPlaying());
        assertEquals("Remote tone two", text(R.id.track_title));
        assertEquals(DataSource.toDataSource(cache.getPath(uri)), AppHost.played);
        // The downloaded file is removed again through the screen.
        assertTrue(chooseFromRowMenu(4, R.string.audio_context_menu_delete_download));
    }

    @Test
    public void downloadIsCancelledWhileTheHostHoldsItsBytes() throws Exception {
        // The media host sends the file's first bytes and holds the rest until the test ends.
        mediaHost.stop();
        // The handler declares 2048 bytes, sends the first 1024 and then waits on this latch, so
        // the download stays in progress until the latch is released.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slowHost = HttpServer.create(new InetSocketAddress("localhost", MediaHost.PORT), 0);
        slowHost.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 2048);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.getResponseBody().flush();
            try {
                release.await();
                exchange.getResponseBody().write(new byte[1024]);
            } catch (InterruptedException | IOException e) {
                // The download was cancelled.
            }
            exchange.close();
        });
        slowHost.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        try {
            // host.waitForWorkers is cleared while the download is held back and set again only
            // once the real media host is up.
            host.waitForWorkers = false;
            assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_download));
            waitUntil(() -> cache.getStatus(REMOTE1) == CacheItem.Status.DOWNLOADING);
            assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_cancel_download));
            waitUntil(() -> cache.getStatus(REMOTE1) == CacheItem.Status.CANCELLED);
            // Cancelling removes the partial file as well as setting the status.
            assertFalse(new File(cache.getPartialPath(REMOTE1)).exists());
        } finally {
            release.countDown();
            slowHost.stop(0);
            mediaHost = MediaHost.start();
        }
        host.waitForWorkers = true;
        // With the real host back and waitForWorkers set again, the same row downloads in full.
        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_download));
        assertTrue(cache.isDownloaded(REMOTE1));
    }

    @Test
    public void cancellingADownloadThatNoLongerRunsOffersDownloadAgain() {
        // A download whose catalogue was switched before it landed stays DOWNLOADING.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The status is set by hand with no download running, so the cache reports DOWNLOADING for
        // a transfer that will never finish.
        cache.setStatus(REMOTE1, CacheItem.Status.DOWNLOADING);
        // While the status is DOWNLOADING the row offers cancel but not download; after cancel the
        // download entry is back and works.
        assertFalse(chooseFromRowMenu(1, R.string.audio_context_menu_download));
        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_cancel_download));
        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_download));
        assertTrue(cache.isDownloaded(REMOTE1));
    }

    @Test
    public void cacheCheckClearsMissingDownloadsAndResumesQueuedOnes() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String remote2 = "http://localhost:8765/files/remote2.wav";
        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_download));
        // The cache still lists REMOTE1 as downloaded though its file is gone, and remote2 is left
        // QUEUED.
        assertTrue(new File(cache.getPath(REMOTE1)).delete());
        cache.setStatus(remote2, CacheItem.Status.QUEUED);

        // The screen checks its playlist against the cache when it gets one.
        Robolectric.buildActivity(screenClass).setup();
        host.run();
        assertFalse(cache.isDownloaded(REMOTE1));
        assertTrue(cache.isDownloaded(remote2));
        assertTrue(new File(cache.getPath(remote2)).delete());
    }
}
