package com.cyrevik.nihayat_alalam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyrevik.nihayat_alalam.Playlist.PlaylistExpander;
import com.cyrevik.nihayat_alalam.Playlist.PlaylistFileStore;
import com.cyrevik.nihayat_alalam.Playlist.PlaylistFileStore.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

//@formatter:off
/**
 * {@link Audio24474_PlaylistManager} is an {@link IntentService} that handles requests
 * for file load, save and expansion operations.
 *
 * Actions are specified by constants in the Intent's 'action' field
 * <ul>
 *   <li>{@link #ACTION_LOAD}
 *   <li>{@link #ACTION_SAVE}
 *   <li>{@link #ACTION_EXPAND}
 *   <li>{@link #ACTION_CANCEL}
 * </ul>
 *
 * <p>Parameters are passed in the Intent's extras.
 * <ul>
 *   <li>{@link #EXTRA_FILENAME}
 *   <li>{@link #EXTRA_MAX_AGE_MILLISECS}
 *   <li>{@link #EXTRA_SAVE_AFTER_EXPANDING}
 *   <li>{@link #EXTRA_FILES_RES_ID}
 *   <li>{@link #EXTRA_TITLES_RES_ID}
 *   <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}
 *   <li>{@link #EXTRA_TRACK_TYPES_RES_ID}
 * </ul>
 * 
 * <p>Actions may broadcast the results of their processing.
 * <ul>
 *   <li>{@link #BROADCAST_PLAYLIST_LOADED}
 *   <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}
 *   <li>{@link #BROADCAST_PLAYLIST_SAVED}
 *   <li>{@link #BROADCAST_PLAYLIST_EXPANDED}
 *   <li>{@link #BROADCAST_OPERATION_ERROR}
 * </ul>
 * 
 * <p>Broadcast parameters are defined in the Intent's extras.
 * <ul>
 *   <li>{@link #EXTRA_FILENAME}
 *   <li>{@link #EXTRA_PLAYLIST_ID}
 *   <li>{@link #EXTRA_STATUS}
 * </ul>
 */
//@formatter:on

public class Audio24474_PlaylistManager extends IntentService {


    public static final String ACTION_SAVE = "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.PLAYLIST_ID";

    //@formatter:off
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED=
            "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_OPERATION_ERROR =
            "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.ERROR";
    //@formatter:on

    private static Playlist currentPlaylist = null;

    /**
     * Returns the loaded {@link Playlist} object
     * @return The loaded Playlist, or null
     */
    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The currently used {@link PlaylistFileStore}
     */
    private volatile PlaylistFileStore fileStore;

    /**
     * The current {@link PlaylistExpander}
     */
    private volatile PlaylistExpander expander;

    /**
     * Cancel flag.
     */
    private volatile boolean cancelled;

    /**
     * The current {@link PlaylistStatus}
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio24474_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio24474_PlaylistManager");
    }


    /**
     * Returns the status stored in the shared preferences of the specified context.
     *
     * @param context - The context
     * @return The status of the playlist manager
     */
    static PlaylistStatus getStatus(@NonNull ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match those in setStatus.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sets the specified {@link Playlist} as the current playlist
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param context - The context
     * @return True if status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the current playlist is either loading or expanding
     * 
     * @param context - The context
     * @return True if status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status =getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the current playlist is either saving or expanding
     * @param context - The context
     * @return True if status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Loads a {@link Playlist} from a file in local storage.
     * 
     * @param filename - Name of the file
     * @param maxAge - The maximum acceptable age of the playlist, expressed in milliseconds
     */
    @Nullable
    private Playlist loadPlaylist(
            @NonNull String filename,
            @IntRange(from = 0) long maxAge) {
        Playlist result = null;
        fileStore = new PlaylistFileStore();
        if (fileStore != null) {
            try {
                // Check against timestamp to avoid loading a stale version
                final long now = System.currentTimeMillis();
                fileStore.open(this, filename);
                // If open leaves the store cancelled or in error, no status is set here and the
                // status stays LOADING.
                if (!fileStore.isCancelled() && !fileStore.hasError()) {
                    final long filestoreAge = now - fileStore.lastModified;
                    // A maxAge of 0 disables the check. A negative age means the file time is in
                    // the future and is treated as stale. With the default 86400000 ms (24 h), a
                    // file written 25 h ago has age 90000000 and is stale, so null is returned.
                    if ((maxAge > 0) && ((filestoreAge < 0) || (filestoreAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves an {@link Playlist} to a file in local storage.
     *
     * @param playlist - An existing, fully-populated {@link Playlist} object
     * @param filename - Name of the file
     */
     private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        // A null playlist, as when saving before anything was loaded, or a null or empty filename
        // is reported as ERROR_SAVING without writing.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
         setStatus(PlaylistStatus.SAVING);
         fileStore = new PlaylistFileStore(playlist);
         if (fileStore != null) {
            try {
                fileStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent successIntent = new Intent();
                successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(successIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the current {@link PlaylistStatus} and writes it to the shared preferences.
     *
     * @param status - The new status
     */
    private void setStatus(@NonNull PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes before returning, so a status check made right after this call
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error along with the current status.
     * <p>
     * The filename and the playlist id are added to the broadcast when they
     * are not null.
     * 
     * @param filename - Filename, if supplied to the service
     * @param playlistId - The playlistId of the expanded playlist
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        // Reads the field set by the last setStatus call, so callers must set the status first.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_OPERATION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }


    /**
     * {@inheritDoc }
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void onDestroy() {
        // While saving, the file store is left as is, so a write in progress is not marked
        // cancelled by destruction.
        if ((status != PlaylistStatus.SAVING) &&
                (fileStore != null) &&
                (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = PlaylistFileState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist from a local file
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails without touching storage.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel is reported even when a playlist was read, and it then does not
                    // become current.
                    if (cancelled ||
                            ((fileStore != null) && fileStore.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if  (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers calling getCurrentPlaylist get the
                        // new playlist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                    else {
                        final Intent failedIntent = new Intent();
                        failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the store reported an error.
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(failedIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                // Expand the currently loaded playlist
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    // Captured before expansion so error broadcasts carry the id of the playlist
                    // that was being expanded.
                    final String playlistId = oldPlaylist.id;
                    // Each resource-id extra must be supplied; a missing one defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        // Expand the playlist using string array resources
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Playlist-level fields are copied from the old playlist so the
                                // expanded one keeps them.
                                expander.basePath = oldPlaylist.basePath;
                                expander.fileSuffix = oldPlaylist.fileSuffix;
                                expander.titleSuffix = oldPlaylist.titleSuffix;
                                expander.typeSuffix = oldPlaylist.typeSuffix;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast so receivers see the expanded
                            // playlist.
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers get that first and then
                        // SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expansion needs a playlist that is already loaded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }


            else if (ACTION_SAVE.equals(action)) {
                // Save the currently loaded playlist to a local file
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may still be null here; savePlaylist handles that.
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here. In onStartCommand() we set the cancel flag
            }
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of any intents still queued
        // for onHandleIntent, which is why cancellation is flagged here rather than in
        // onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Set the cancel flag here...
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, so it also reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
