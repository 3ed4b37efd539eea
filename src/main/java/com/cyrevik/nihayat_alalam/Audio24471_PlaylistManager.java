/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. A load reads a stored playlist if it is fresh
 * enough. An expand builds a new playlist from the current one plus string-array resources, and
 * may then save it. A save writes the current playlist to a file. Results live in the static
 * currentPlaylist, and each step records a PlaylistStatus in SharedPreferences for readStatus.
 * Cancel requests are handled on the main thread in onStartCommand, which flags the running store
 * or expander.
 */
package com.cyrevik.nihayat_alalam;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio24471_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the store and expander from the most recent job, so that the main thread can flag work
     * still running as cancelled.
     */
    private volatile Playlist.PlaylistFileStore storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this instance, so any later load or expand
     * handled by it reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; every expand and save starts from it.
     */
    private static Playlist currentPlaylist = null;

    public Audio24471_PlaylistManager() {
        super("Audio24471_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A write in progress is left to finish; only a store that is not saving and is still
        // running or pending gets marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isRunning() || storage.isPending()) {
                storage.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, and a value of zero or less turns the age
                // check off in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

                // A null or empty name skips loading and goes straight to ERROR_LOADING.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                    // The result is announced only if none of these report cancellation: the
                    // cancel flag, the store, or an expander left from an earlier expand in this
                    // instance.
                    boolean notifyLoaded = !cancelled;
                    if (storage != null) {
                        notifyLoaded &= !storage.isCancelled();
                    }
                    if (expander != null) {
                        notifyLoaded &= !expander.isCancelled();
                    }
                    if (notifyLoaded) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending, so a receiver that calls
                                // getCurrentPlaylist sees the loaded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist without cancellation is reported with the status
                            // loadPlaylist left behind, such as STALE or NOT_FOUND.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taking a local copy means the whole expand uses one parent, even if the static
                // field is replaced meanwhile.
                final Playlist parentPlaylist = currentPlaylist;
                final Resources resources;
                Playlist playlist = null;
                if (parentPlaylist != null) {
                    final String parentId = parentPlaylist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; otherwise the caller's flag decides,
                    // and it defaults to false.
                    final boolean savePlaylist =
                            "".equals(playlistFilename) ? false :
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                        return;
                    } else if (parentPlaylist != null && (resources = getResources()) != null) {
                        // The expander takes the parent's id, name, base path and suffixes. The
                        // four resource arrays are then added in one call and built into the new
                        // playlist.
                        expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            expander.basePath = parentPlaylist.basePath;
                            expander.fileSuffix = parentPlaylist.fileSuffix;
                            expander.titleSuffix = parentPlaylist.titleSuffix;
                            expander.typeSuffix = parentPlaylist.typeSuffix;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation takes precedence over a built playlist, so a cancelled expand
                    // is never announced or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the parent as currentPlaylist, so a
                            // later SAVE writes the expanded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs in the same worker call after the EXPANDED broadcast. It
                        // moves the status to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled. A null
                // playlist here is reported as ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Do nothing; handled by onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent.
            // That lets a cancel reach a job already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service outright instead of waiting for the
                // queue to drain.
                stopSelf();
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        IOException exception = null;
        // A null playlist, a null name or an empty name leaves success false with no exception,
        // and this is reported as ERROR_SAVING.
        if (playlist != null && fileName != null) {
            if (!"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // The store is published in the volatile field before writing, so onStartCommand
                // and onDestroy can reach it; onDestroy leaves it alone while the status is
                // SAVING.
                storage = new Playlist.PlaylistFileStore(playlist);
                if (storage == null) {
                    return;
                }
                try {
                    storage.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                    success = true;
                } catch (IOException ex) {
                    exception = ex;
                }
            }
        }
        if (!success) {
            if (exception != null) {
                exception.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        IOException ioException = null;
        Playlist playlist = null;

        // The new store replaces any previous one, so a cancel request reaches this load.
        storage = new Playlist.PlaylistFileStore();
        if (storage != null) {
            try {
                // now is read before open, so time spent opening does not count toward the age.
                final long now = System.currentTimeMillis();
                storage.open(this, fileName);
                if (!storage.isCancelled() && !storage.hasError()) {
                    // Example: with maxAge 86,400,000 and a file modified 25 hours ago, age is
                    // 90,000,000, so the file is STALE and is not read. A lastModified in the
                    // future gives a negative age and is also STALE.
                    final long age = now - storage.lastModified;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ioException = ex;
            }
        }
        // If the store is cancelled or reports an error without throwing, the status stays LOADING
        // and null is returned.
        if (playlist == null) {
            if (ioException != null) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the stored status is on disk before the next step or
     * broadcast. Every caller here runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, so receivers can tell which stage failed or
     * was cancelled. The file name and playlist id are added only when they are known.
     */
    private void broadcastError(String fileName, String parentId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (parentId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, parentId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expand with the save flag writes a file before it
     * finishes.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * With no stored key the result is UNKNOWN. Stored values are the enum names written by
     * setStatus, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status is kept in its own private preferences file under KEY_STATUS, which lets the
     * static readers query it without a service instance.
     */
    private static final String PREFERENCES_FILE = "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager";

    private static final String ACTION_EXPAND = "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String KEY_STATUS = "STATUS";

    /**
     * One hour is 3,600,000 ms and one day is 86,400,000 ms, which fits in an int. It widens to
     * long when used as the getLongExtra default.
     */
    private static final int AN_HOUR_MILLISECS = 1000 * 60 * 60;
    private static final int A_DAY_MILLISECS = AN_HOUR_MILLISECS * 24;

    private static final int DEFAULT_MAX_PLAYLIST_AGE = A_DAY_MILLISECS;
}
