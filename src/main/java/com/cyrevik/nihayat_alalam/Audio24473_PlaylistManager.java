/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome as a broadcast whose action is built from one shared prefix. onHandleIntent handles
 * load, expand and save one at a time on the worker thread. onStartCommand catches the cancel
 * action on the main thread, so it can flag a job that is already running. The playlist that was
 * loaded or expanded lives in a static field, and expand and save work on whatever that field
 * holds. Each status change is also committed to private shared preferences, so other components
 * can check progress through the static helpers.
 */
package com.cyrevik.nihayat_alalam;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio24473_PlaylistManager extends IntentService {
    /**
     * Every broadcast adds this category, so a receiver's intent filter must declare it to match.
     */
    private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    private static final String BROADCAST_ACTION_PREFIX = "com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager";
    private static final String BROADCAST_ACTION_ERROR_SUFFIX = ".broadcast.ERROR";
    private static final String BROADCAST_ACTION_SAVED_SUFFIX = ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_LOADED_SUFFIX = ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_EXPANDED_SUFFIX = ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_NOT_LOADED_SUFFIX = ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Only ACTION_CANCEL is acted on in onStartCommand; the other three are dispatched in
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + ".action.SAVE";

    private static final String EXTRA_FILENAME = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * getStatus reads the same preferences file, so the writer and the readers must both use this
     * constant.
     */
    private static final String PREFS_NAME = BROADCAST_ACTION_PREFIX;
    private static final String PREFS_STATUS = "STATUS";

    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, hence volatile. Each load or save replaces playlistStore, so cancellation
     * reaches only the most recent store.
     */
    private volatile Playlist.PlaylistFileStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by the cancel action and cleared nowhere in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance within the process and is shared with
     * callers through the static accessors.
     */
    private static Playlist currentPlaylist;


    public void onCreate() {
        super.onCreate();
    }

    /**
     * An IntentService stops itself when its queue empties, so this also runs after normal
     * completion. A save in progress is left to finish, while pending or running loads and
     * expansions are cancelled.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel a pending or running file operation
            if (playlistStore != null &&
                    (playlistStore.isPending() || playlistStore.isRunning())
                    ) {
                playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
            }
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())
                ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day; a value of zero or less turns off the staleness check in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // broadcastError adds the filename only when it is non-null, so an empty name is
                // still echoed but a missing one is not.
                if (filename == null ||
                        "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING even though it also returned nothing. playlistExpander may
                    // be left over from an earlier expansion.
                    if (cancelled ||
                            ((playlistStore != null && playlistStore.isCancelled()) ||
                                    (playlistExpander != null && playlistExpander.isCancelled())
                                    )
                            ) {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_NOT_LOADED_SUFFIX);
                        broadcast.addCategory(BROADCAST_CATEGORY);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_LOADED_SUFFIX);
                            broadcast.addCategory(BROADCAST_CATEGORY);
                            // Replaced only on success, so a failed load keeps the previous
                            // playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds on currentPlaylist, so a successful load or a
                // setCurrentPlaylist call must come first.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String id = basePlaylist.id;
                    // All four ids default to 0, and expandPlaylist passes them to getStringArray
                    // unchecked, so the caller must supply real array resources.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off here. A null filename passes this check,
                    // but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (
                            ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false));

                    final Playlist expanded;
                    // Skips the expansion entirely if a cancel arrived before this request
                    // started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else {
                        expanded = expandPlaylist(basePlaylist, filesResId, titlesResId,
                                descriptionsResId, trackTypesResId);
                    }

                    // A cancel can arrive during expansion, so the expander is checked again after
                    // it returns.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_EXPANDED_SUFFIX);
                            broadcast.addCategory(BROADCAST_CATEGORY);
                            // Set before sending, so receivers that call getCurrentPlaylist on
                            // EXPANDED see the new playlist.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saving a null currentPlaylist or a missing filename ends in ERROR_SAVING with an
                // error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may still be busy, so the flags
            // reach a job in progress. The intent is still queued by super and ignored when it
            // reaches onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service triggers onDestroy, which also quits the worker looper, so
                // requests still queued are not run.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Opens the file and compares its modification time with the time taken before opening. For
     * example, with maxAge 86,400,000 and a file modified two days ago, the delta is 172,800,000
     * and the status becomes STALE. A future timestamp gives a negative delta and is also STALE.
     * In both cases null is returned without reading.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFileStore();
        if (playlistStore != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A cancelled or failed open leaves the status at LOADING and returns null.
                if (!playlistStore.isCancelled() &&
                        !playlistStore.hasError()
                        ) {
                    long deltaInMilliseconds = currentTime - playlistStore.lastModified;
                    if (maxAge > 0 &&
                            (deltaInMilliseconds < 0 ||
                                    deltaInMilliseconds > maxAge)
                            ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously on the calling thread, so a status set here is readable by
     * getStatus as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. Otherwise the stored name is turned back into
     * a constant with valueOf, so it must match an existing constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains(PREFS_STATUS)
                ) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers seed the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED, broadcasts the filename and returns early. An invalid playlist or
     * filename, or an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)
                ) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFileStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_SAVED_SUFFIX);
                broadcast.addCategory(BROADCAST_CATEGORY);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The expander is stored in the field before it runs, so onStartCommand and onDestroy can
     * cancel it. It takes the base playlist's id, name, path and suffix settings, and then the
     * four resource arrays as parallel track data.
     */
    private Playlist expandPlaylist(Playlist basePlaylist, int filesResId, int titlesResId,
                              int descriptionsResId, int trackTypesResId) {
        if (basePlaylist == null) {
            return null;
        }
        Resources res = getResources();
        if (res == null) {
            return null;
        }
        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
        if (playlistExpander == null) {
            return null;
        }

        String files[] = res.getStringArray(filesResId);
        String titles[] = res.getStringArray(titlesResId);
        String descriptions[] = res.getStringArray(descriptionsResId);
        String trackTypes[] = res.getStringArray(trackTypesResId);

        playlistExpander.basePath = basePlaylist.basePath;
        playlistExpander.fileSuffix = basePlaylist.fileSuffix;
        playlistExpander.titleSuffix = basePlaylist.titleSuffix;
        playlistExpander.typeSuffix = basePlaylist.typeSuffix;

        return playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
    }

    /**
     * The status extra is how receivers tell which failure occurred, since one error action is
     * shared by load, expand and save.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ACTION_ERROR_SUFFIX);
        broadcast.addCategory(BROADCAST_CATEGORY);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    public Audio24473_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio24473_PlaylistManager");
    }
}
