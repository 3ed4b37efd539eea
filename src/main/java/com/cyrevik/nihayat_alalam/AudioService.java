/*
 * Plays a Playlist's tracks with one MediaPlayer at a time and reports what happens through
 * broadcasts. A track starts through play or playCurrent: the old player is released, and a new
 * one is built for an asset, a cached file or the remote uri and prepared asynchronously.
 * onPrepared then seeks to startPosition and starts, and onCompletion advances the playlist or
 * stops. Every state change goes through setState, which copies it into the playlist's playerState
 * and broadcasts STATE_CHANGED only when it differs. The service binds AudioCacheService on
 * creation to find cached files and keep resume positions, and every use of the cache allows for
 * that bind not having completed yet.
 */
package com.cyrevik.nihayat_alalam;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists. The screens bind it, hand it a playlist and send it the play,
 * pause, stop, previous and next actions; it tells them what it does with broadcasts. A remote
 * file that the download cache holds is played from its file, from the position it was left at.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; hasTrack is false then, so the duration
     * and position read as -1 and a seek is ignored.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * The screens build their command intents from these strings through the get...Action methods;
     * onStartCommand compares the intent's action against them.
     */
    private static final String ACTION_PLAY = "com.cyrevik.nihayat_alalam.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.cyrevik.nihayat_alalam.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.cyrevik.nihayat_alalam.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.cyrevik.nihayat_alalam.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.cyrevik.nihayat_alalam.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.cyrevik.nihayat_alalam.extra.TRACK_INDEX";
    /**
     * BROADCAST and EXTRA are prefixes: the event or extra name is appended, for example BROADCAST
     * + "STATE_CHANGED".
     */
    private static final String BROADCAST = "com.cyrevik.nihayat_alalam.broadcast.";
    private static final String EXTRA = "com.cyrevik.nihayat_alalam.extra.";

    /** Where the next track that starts begins, in ms; used once, then back to 0. */
    public int startPosition;

    /**
     * A new player is made for every track and set to null by release(), so it is non-null only
     * while Preparing, Playing or Paused.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The track the player holds; null while stopped. */
    private AudioItem currentItem;
    private boolean autoStart;
    /**
     * Null until the bind to AudioCacheService completes and again after a disconnect; until then
     * no cached file is chosen and no position is kept.
     */
    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service's binder is taken to be a LocalBinder; get() returns null once
            // that service has been collected.
            cache = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy undoes this
        // bind.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // With no index extra, -1 is passed, which means the current track (or a paused one
            // resumes).
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a pause during Preparing is ignored and the track still
            // starts.
            if (state == PlaybackState.Playing) {
                player.pause();
                // The position is stored in the cache so that a remote file resumes here even
                // after its player is gone.
                keepPosition(player.getCurrentPosition());
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() returns false only for an empty playlist; otherwise it always moves or
            // stays on the first track.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                playCurrent();
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it just to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the cache is unbound; the service gives no broadcast for
        // this.
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** With auto start on, a playlist handed over while nothing plays starts its current track. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist over; the track that plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist is given the player's state at once, because setState only updates it
            // on the next change.
            playlist.playerState = state;
            // Paused counts as idle here: if the paused track is the new playlist's current item
            // it resumes, otherwise the current track starts from the beginning.
            if (autoStart && (isIdle() || isPaused())) {
                play(-1);
            }
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /** A prepared track, playing or paused: its duration and position are known. */
    public boolean hasTrack() {
        return isPlaying() || isPaused();
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public int getDuration() {
        // -1 while Preparing or Stopped, when the player has no duration to report.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player finally settles
            // on.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * Plays the track at index, or the current one for -1 (with none chosen yet, the first in play
     * order); a paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // -1 with no current track: advance(MANUAL) starts from position -1 and picks the first
        // entry of the play order (the shuffled order when shuffling); on an empty playlist the
        // index stays -1 and playCurrent stops.
        if (index == -1) {
            if (playlist.getCurrentIndex() == -1) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        // Resuming skips a new prepare only when the requested track is the one the paused player
        // holds.
        if (isPaused() && AudioItem.sameItem(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An out-of-range index becomes -1 here, so playCurrent finds no item and sets Stopped.
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        // Releasing first keeps at most one MediaPlayer alive at a time.
        release();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        setState(PlaybackState.Preparing);
        // TRACK_CHANGED and the title go out before preparing, so the screens show the new track
        // while it loads.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Assets are opened under the playlist's folder, for example folder "songs" and
                // uri "a.mp3" gives "songs/a.mp3"; an empty folder opens the uri at the assets
                // root.
                AssetFileDescriptor file = getAssets().openFd(folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource has taken it; the player keeps
                // its own reference.
                file.close();
            } else if (isCached(currentItem)) {
                player.setDataSource(cache.getPath(currentItem.uri));
            } else {
                player.setDataSource(currentItem.uri);
            }
            // An explicit startPosition wins; otherwise a downloadable item resumes from the
            // progress the cache stored, for example 90000 ms seeks to 1:30.
            if (startPosition == 0 && cache != null && currentItem.isDownloadable()) {
                startPosition = cache.getItem(currentItem.uri).progress;
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // An asset that cannot be opened or a data source the player rejects ends here as an
            // error broadcast.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens before start, and startPosition goes back to 0 so that the next track
        // starts from its beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // An ended track is kept at 0: once its player is released, stop() keeps no position.
        keepPosition(0);
        release();
        // With ONE_TRACK repeat, advance(AUTOMATIC) keeps the same index, so playCurrent plays the
        // same track again.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        } else {
            // At the end of the list with repeat off, the service stops and clears the current
            // item.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and advance the playlist.
        return true;
    }

    /** Stops, then reports that the current track cannot be played. */
    private void fail() {
        // The message is built before stop() because stop clears currentItem.
        String message = getString(R.string.error_cannot_play, currentItem.title);
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        // A position is kept only for a prepared track; a stop during Preparing leaves the stored
        // position as it was.
        if (hasTrack() && player != null) {
            keepPosition(player.getCurrentPosition());
        }
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private boolean isCached(AudioItem item) {
        // The downloaded flag alone is not enough: the file must still exist, otherwise the remote
        // uri is played.
        return item.isDownloadable() && cache != null && cache.isDownloaded(item.uri)
                && new File(cache.getPath(item.uri)).exists();
    }

    /** The download cache keeps where a remote file was left, so that it resumes there. */
    private void keepPosition(int position) {
        if (cache != null && currentItem != null && currentItem.isDownloadable()) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The playlist is always updated, but STATE_CHANGED is sent only on a real change, so a
        // repeated Stopped sends nothing.
        boolean changed = newState != state;
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (changed) {
            send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                    .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
        }
    }

    private void send(Intent intent) {
        // Broadcast categories must all appear in a receiver's intent filter, so the screens'
        // filters must list CATEGORY_DEFAULT to receive these.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
