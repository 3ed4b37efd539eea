/*
 * Tests AudioService's playback state machine through Robolectric's shadow MediaPlayer, whose
 * timing is fixed in setup so that idling the looper stands in for real time. Setup binds the
 * service and hands it a four-track playlist built from resource arrays, so each test starts from
 * a command sent through command(). Assertions read the service's getters, the state mirrored on
 * the Playlist, and the broadcasts that broadcasts() collects and clears.
 */
package com.cyrevik.nihayat_alalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService the way the screens do: bound, handed a playlist, sent actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.cyrevik.nihayat_alalam.extra.";
    private static final String BROADCAST = "com.cyrevik.nihayat_alalam.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOverPlaylist() {
        // Every track lasts 1 s and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        // The service binds the download cache, as Android would connect it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        Intent bind = new Intent("com.cyrevik.nihayat_alalam.audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // onBind returns a LocalBinder whose serviceRef points to the service, and the test works
        // through that reference, as a bound client would.
        service = (AudioService) ((LocalBinder<?>) created.onBind(bind)).serviceRef.get();

        Playlist.Builder builder = new Playlist.Builder(app);
        // The key is set directly on the builder; withResources then reads four parallel arrays
        // whose entries line up by index.
        builder.playlistKey = "Audio24471/playlist_238266_62321_24471";
        // intro.wav (asset), Remote tone, Live tone, more.m3u
        playlist = builder.withResources(app, R.array.Audio24471_track_files, R.array.Audio24471_track_titles,
                R.array.Audio24471_track_descriptions, R.array.Audio24471_track_types).build();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        // Auto-start is off, so nothing plays until a test sends a command.
        service.setAutoStart(false);
    }

    /**
     * Delivers an action intent straight to onStartCommand with the track index as an extra; the
     * flags 0 and start id 1 are fixed.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts sent since the last call, as "NAME" or "NAME:extra", in order. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast must carry the default category; a broadcast without it fails here.
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            // The common prefix is cut off, leaving names such as STATE_CHANGED.
            String name = intent.getAction().substring(BROADCAST.length());
            // The first extra present among STATE, NOW_PLAYING_TEXT and ERROR_MESSAGE is used, but
            // a seek position, when present, replaces it.
            String extra = intent.getStringExtra(EXTRA + "STATE");
            if (extra == null) {
                extra = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            }
            if (extra == null) {
                extra = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
            if (intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                extra = String.valueOf(intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
            }
            sent.add(extra != null ? name + ":" + extra : name);
        }
        // Clearing the list means the next call returns only what was sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void playByIndexPreparesThenPlays() {
        command(service.getPlayAction(), 0);
        // Right after the command the track is only preparing, so there is no track yet and the
        // duration is -1 until the 100 ms preparation ends.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(AudioService.PlaybackState.Preparing, playlist.playerState);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getDuration());
        assertEquals("[STATE_CHANGED:Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:Intro]",
                broadcasts().toString());

        // 100 ms is exactly the preparation time set in setup, so playback starts within this
        // idle.
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("[STATE_CHANGED:Playing]", broadcasts().toString());
        assertEquals("Intro", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        // Index 0 is a bundled asset, so it is not streaming; index 2, below, is the live URL.
        assertFalse(service.isStreaming());

        // The live stream, by URL.
        command(service.getPlayAction(), 2);
        idle(100);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Live tone", service.getNowPlayingText());
        assertTrue(service.isStreaming());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        // 1150 ms covers the 100 ms preparation, the 1000 ms track and a margin. ONE_TRACK then
        // restarts index 1, which prepares again until another 100 ms have passed.
        idle(1150);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 3);
        // Index 3 is the last track, so ALL_TRACKS wraps to 0, while OFF below stays on 3 and goes
        // idle.
        idle(1150);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Intro", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 3);
        idle(1150);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isIdle());
    }

    @Test
    public void trackThatCannotPlayStopsWithError() {
        // The shadow player throws when this data source is set, so the failure happens during the
        // command itself, and the last two broadcasts already report it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("refused"));
        command(service.getPlayAction(), 1);
        List<String> sent = broadcasts();
        assertEquals("[STATE_CHANGED:Stopped, ERROR:Cannot play Remote tone]",
                sent.subList(sent.size() - 2, sent.size()).toString());
        assertTrue(service.isIdle());

        // An error while playing stops too, without moving on to the next track.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 100);
        // The error comes 500 ms into playback; idling 700 ms covers the 100 ms preparation plus
        // that offset.
        broken.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(2)), broken);
        command(service.getPlayAction(), 2);
        idle(700);
        assertTrue(service.isIdle());
        assertEquals(2, playlist.getCurrentIndex());
        sent = broadcasts();
        assertEquals("ERROR:Cannot play Live tone", sent.get(sent.size() - 1));
    }
}
