/*
 * Shows a playlist of audio tracks in a RecyclerView and lets the user play them through a bound
 * AudioService, cache them through a bound AudioCacheService, set them as ringtone, notification
 * or alarm sound, share them, and view track info. The playlist either comes straight from
 * resource arrays or, when it is expandable, from the Audio24474_PlaylistManager service: LOAD,
 * EXPAND and SAVE requests go out as intents, and the result comes back as a broadcast whose
 * playlist is read from Audio24474_PlaylistManager.getCurrentPlaylist. onStart binds both services
 * and registers four broadcast receivers, and onStop undoes every one of these, so the receivers
 * and service references are only live between the two. Shuffle and repeat modes are kept in one
 * shared preferences file and copied into both the activity's playlist and the service's playlist.
 * Context menu entries carry the action as the group id and the track index as the item id, which
 * onContextItemSelected decodes.
 */
package com.cyrevik.nihayat_alalam;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio24474 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog: the first is the
     * dialog that lists the gathered fields, the second is the progress dialog shown while the
     * fetch that fills them runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Codes for an action that is waiting on a permission. They are stored in pendingRequestCode
     * across the write-settings and storage-permission round trips, and are also used as the
     * runtime permission request code, so onRequestPermissionsResult switches on these same
     * values. PENDING_CODE_NONE means nothing is waiting.
     */
    private static final int PENDING_CODE_NONE = -1;
    private static final int PENDING_CODE_SET_RINGTONE = 1;
    private static final int PENDING_CODE_SET_NOTIFICATION = 2;
    private static final int PENDING_CODE_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen started in requestWriteSettings;
     * onActivityResult recognises the return by this value.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Each value is a group id given to menu.add in onTrackContextMenu and matched against
     * getGroupId in onContextItemSelected, so the values must stay distinct from one another. They
     * live in a different number space from the PENDING_CODE values even where the numbers
     * coincide.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_UNPIN = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * The folder name and playlist name are joined with "/" to form the playlistKey in both places
     * that build a playlist, and the save filename is the file named in every LOAD, SAVE and
     * EXPAND request to the playlist manager.
     */
    private static final String PLAYLIST_FOLDER_NAME = "Audio24474";
    private static final String PLAYLIST_NAME = "playlist_238266_62321_24474";
    private static final String PLAYLIST_SAVE_FILENAME = "Audio24474_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. It is the maximum age sent with a
     * normal LOAD from onCreate and onRestart; onCreate sends 0 instead while track info is being
     * shown or restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    private static boolean firstLaunch = true;

    /**
     * pendingRequestCode holds a PENDING_CODE value and pendingSubCode the playlist index of the
     * track chosen in the context menu, with -1 meaning none. Every outcome of the permission flow
     * (grant, denial, cancel, negative button) resets both.
     */
    private int pendingRequestCode = PENDING_CODE_NONE;
    private int pendingSubCode = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown in the list. It is built from resources in onCreate, replaced by the
     * loaded or expanded playlist in PlaylistManagerReceiver, or swapped for the service's own
     * instance in onServiceConnected when the two describe the same playlist.
     */
    private Playlist playlist;

    /**
     * cacheServiceBound turns true only once cacheConnection reports a connection, while
     * cacheBindRequested is set as soon as bindService is called; onStop unbinds when either is
     * true, so a bind that never connected is still released.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private CacheManager cacheManager;

    /**
     * At most one sync task is kept: runCacheSyncTask cancels the previous one before starting
     * another, and onStop cancels the running one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast reused by showToast, so a quick run of shuffle or repeat toggles replaces the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * The text last passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Starting tints, kept until applyToolbarTheme replaces them. activeTint marks active
     * controls and inactiveTint marks inactive ones.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop; the null checks in onStart keep it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * to fill the fields and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are produced by fillTrackInfo, shown by onPrepareDialog and saved and
     * restored across recreation. trackInfoItem is the item whose info is being fetched; a
     * non-null value after recreation counts as restoring track info in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The first four switches decide both whether onTrackContextMenu offers an entry and whether
     * onContextItemSelected acts on it; shareActionEnabled decides whether the toolbar share
     * action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Build switches with fixed values.
    private static boolean isSeekBarEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio24474_activity_title);
    }

    /**
     * Starts an EXPAND request: a playlist descriptor carrying the current shuffle and repeat
     * modes is handed to the manager through its static setter, and the intent carries the
     * resource array ids for files, titles, descriptions and types. SAVE_AFTER_EXPANDING asks for
     * the result to be saved too. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio24474_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = PLAYLIST_FOLDER_NAME + "/" + PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.className = getClass().getName();
        Audio24474_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource array ids, not the arrays themselves, travel in the intent; the four arrays
        // must stay index-aligned since each position describes one track.
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio24474_track_files);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio24474_track_titles);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio24474_track_descriptions);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio24474_track_types);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", Audio24474.PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only sets the flag that makes
        // onCreateOptionsMenu start the spinner later.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist no older than maxAgeMillisecs.
     * PlaylistManagerReceiver receives PLAYLIST_LOADED, with the playlist available from
     * getCurrentPlaylist, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.action.LOAD", null, this,
                Audio24474_PlaylistManager.class);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", Audio24474.PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager and asks it to write the save file. Called after
     * every successful load and from onStop when the playlist is expandable and the manager is not
     * already saving or expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.action.SAVE", null, this,
                Audio24474_PlaylistManager.class);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", Audio24474.PLAYLIST_SAVE_FILENAME);
        Audio24474_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls swap the
     * playlist into the existing one. The list then scrolls to the row stored under "listIndex" by
     * savePosition. A cache sync is started first so download states get rechecked for the new
     * list.
     */
    private void refreshList() {
        // A new playlist is checked against the cache.
        runCacheSyncTask();
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio24474));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            // getPreferences is this activity's private file, separate from PREFS_FILENAME, which
            // holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }
            // With a pending refresh, the first track is played when the service is idle, or when
            // it is paused on some other playlist. A service paused on this same playlist is left
            // alone, so its paused track is not replaced.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() ||
                        (audioService.isPaused() && !playingCurrent)) playTrack(0);
                pendingRefresh = false;
            }
        }
    }

    /**
     * Starts playback of one row: the playlist's current index is set, the item is looked up
     * through the adapter, and the service receives this playlist with start position 0 and
     * autostart off before the play intent carrying TRACK_INDEX is sent. Nothing happens without
     * both a service and an item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.cyrevik.nihayat_alalam.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes setTrackTitle and updateSeekBar look the
                // view up again and refresh the title from the service.
                trackTitleView = null;
                // When the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the seek bar; when it is bound, the seek bar is
                // refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Row tap callback from PlaylistAdapter; negative indices are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The row index is the item id of every entry and the
     * action is its group id, which lets onContextItemSelected recover both. The header falls back
     * to a generic title when the index is valid but no item is stored there.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, as reported by hasTelephony;
            // notification and alarm do not.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            // The cache and player entries are offered where onContextItemSelected can act on them.
            boolean downloaded = false;
            // downloaded stays false unless the cache service is bound and the item is
            // downloadable, so without the cache service no download, cancel or delete entries
            // appear.
            if ((item != null) && (audioCacheService != null) && item.isDownloadable()) {
                downloaded = audioCacheService.isDownloaded(item.uri);
                // A download in progress offers only cancel (MENU_UNPIN); an item not yet
                // downloaded offers download and download-and-play; a downloaded one offers
                // neither.
                if (audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
                    menu.add(MENU_UNPIN, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (!downloaded) {
                    menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                }
                // A saved playback position above 0 in the cache entry adds the clear-position
                // entry, handled as MENU_REWIND.
                if (audioCacheService.getItem(item.uri).progress > 0)
                    menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_clear_position);
            }
            // current is true only when the service holds this playlist and this row is its
            // current index. Because current is tested first in each condition below, audioService
            // is only dereferenced once isPlayingCurrentPlaylist has shown it is non-null.
            // Example: another row gets a play entry; the playing row gets pause and stop instead.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
            // A downloaded item gets MENU_PLAY with the play-download label and others get
            // MENU_RESUME with the plain play label; both groups call playTrack.
            if (!current || !audioService.isPlaying())
                menu.add(downloaded ? MENU_PLAY : MENU_RESUME, index, 0,
                        downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
            if (current && audioService.isPlaying())
                menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
            if (current && audioService.hasTrack())
                menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
            if (downloaded)
                menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets one track as ringtone, notification or alarm sound. It needs mounted external storage,
     * a playlist, a stored item at a valid index and a non-live-stream item; the ringtone type
     * also needs telephony. Each failed check shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the type, and reports back by broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // ringtoneTypeName fills in which kind of sound could not be set, so type
                        // must be one of the three RingtoneManager types.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * A null value never counts as new; any other value is new unless it equals lastHtml.
     * onPrepareDialog uses it to decide whether a live stream's details must be fetched again.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastHtml));
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a per-app grant checked with
     * Settings.System.canWrite; below that it is always allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * First step for devices that still need the write-settings grant: the pending action is
     * recorded, then a confirm dialog explains the request. OK opens the system screen for this
     * package and onActivityResult continues from there; the negative button, any other button and
     * cancelling drop the pending action.
     */
    private void requestWriteSettings(final int requestCode, final int subCode) {
        pendingRequestCode = requestCode;
        pendingSubCode = subCode;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" scheme plus the package name makes the settings screen
                        // open on this app's own entry.
                        intent.setData(Uri.parse("package:com.cyrevik.nihayat_alalam"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = PENDING_CODE_NONE;
                        pendingSubCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = PENDING_CODE_NONE;
                pendingSubCode = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step: makes sure WRITE_EXTERNAL_STORAGE is granted before setRingtoneOfType runs.
     * Without the grant it either shows the rationale dialog first or requests it directly, using
     * requestCode as the permission request code so onRequestPermissionsResult can map the answer
     * back; with the grant it acts at once and clears the pending action.
     */
    private void requestStorageThenSet(final int requestCode, final int subCode) {
        pendingRequestCode = requestCode;
        pendingSubCode = subCode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is clicked,
                                // which is the requestCode recorded above unless another request
                                // replaced it in between.
                                ActivityCompat.requestPermissions(Audio24474.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = PENDING_CODE_NONE;
                                pendingSubCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = PENDING_CODE_NONE;
                        pendingSubCode = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the pending code to its RingtoneManager type; an unknown code does nothing, but
            // the pending state is cleared either way.
            switch (requestCode) {
                case PENDING_CODE_SET_RINGTONE:
                    setRingtoneOfType(subCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PENDING_CODE_SET_NOTIFICATION:
                    setRingtoneOfType(subCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PENDING_CODE_SET_ALARM:
                    setRingtoneOfType(subCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = PENDING_CODE_NONE;
            pendingSubCode = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null and empty messages are ignored. The toast is created lazily and reused, so the newest
     * text replaces the one still on screen.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * swatchTextColor of -1 means no swatch color: the text color comes from the toolbar theme. If
     * that theme cannot be resolved, the previous activeTint stays. inactiveTint is derived from
     * activeTint, so activeTint must be set first.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        // Example: with -1 and a resolvable toolbar theme, activeTint becomes that theme's text
        // color; when the theme attribute resolves to 0, activeTint keeps its previous value.
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeTint = swatchTextColor;
        }
        // inactiveTint starts as a copy of activeTint and is replaced by the theme's inactive
        // variant of it when the theme resolves.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
        }

        // Play, pause, title, times, previous and next take the active tint; the shuffle and
        // repeat indicators start inactive, and updateShuffleIndicator and updateRepeatIndicator
        // later pick the tint per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the title can be saved and
     * shown again after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) stored as
     * 0, together with the player state and current track, all in this activity's preferences.
     * commit writes synchronously, so the values are on disk before onPause returns or before
     * refresh starts expanding.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null) return;
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) return;

            editor.putInt("listIndex", position);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist. Example: playing = true while the service holds another playlist still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when both the service and the playlist exist and the service's playlist describes the
     * same playlist; the playback state itself is not checked.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * refreshMenuItem is only set once onCreateOptionsMenu has run with needRefreshAction; until
     * then startProgressWhenReady records the request, and onCreateOptionsMenu honours it. The
     * flag is saved across recreation so a rotation mid-expansion keeps the spinner.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag in both branches, so a spinner requested before the menu existed is
     * not started later.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which can
     * be separate objects. The activity list is shuffled first; the service list is shuffled only
     * when there is no activity list or its order differs from the activity list, so a list
     * already in the same order is not shuffled a second time. The mode name is persisted under
     * PLAYLIST_MODE for currentShuffleMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !serviceList.hasSameOrder(playlist))) serviceList.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the indicator and persists
     * the name under REPEAT_MODE for currentRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored; a stored name that is
     * not a RepeatMode constant makes valueOf throw. The playlist, the service and finally OFF are
     * consulted only when the preferences object itself is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) result = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (result == null) {
            result = ((playlist != null) ? playlist.repeatMode :
                    ((audioService != null) ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF));
        }
        return result;
    }

    /**
     * Same lookup for shuffle, with SEQUENTIAL as the default name and the same fallback chain
     * when the preferences object is null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) result = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (result == null) {
            result = ((playlist != null) ? playlist.shuffleMode :
                    ((audioService != null) ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL));
        }
        return result;
    }

    /**
     * Active shuffle takes activeTint and inactive takes inactiveTint. SHUFFLE keeps whatever
     * drawable is set and only changes the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton toggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (toggle != null) {
            // Any mode other than SHUFFLE is drawn like SEQUENTIAL: the plain shuffle icon with
            // the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    toggle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unknown mode show the plain repeat icon with the inactive tint; ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, both with the active
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView toggle = (ImageView) findViewById(R.id.indicator_repeat);
        if (toggle != null) {
            switch (mode) {
                case OFF:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    toggle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    toggle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing the track it is on.
     * If the service list matches the previous activity playlist, only the state and list are
     * handed over. Otherwise the service list must describe the same playlist as newPlaylist, and
     * the service's current index is carried over. When that index is -1 or points at an item
     * other than the one playing, the playing item is looked up in newPlaylist, first as an item
     * and then by uri. Example: the service is playing the item at index 3, and the new list holds
     * it at 5, so index 5 becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                if (!serviceList.matches(playlist)) {
                    // A service playing a different playlist keeps it: the method returns before
                    // handing newPlaylist over.
                    if (!serviceList.isSameAs(newPlaylist)) return;
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.sameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(audioItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state so the adapter can draw the
                // right state for the current row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the music controls, wires the click listeners and the list, restores saved state
     * and then picks the playlist source. When the manager is idle, an expandable playlist is
     * loaded (result by broadcast) and any other is built from resources and shown at once. When
     * the manager is still loading or expanding from an earlier instance, this instance just waits
     * for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio24474_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout declares instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);
        // The list, its layout manager and the later adapter must exist before refreshList runs
        // below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unresolved; the app name id is used for the share text fallback.
        if (appNameResId == -1)
            appNameResId = AppInfo.getNameResId(this);

        boolean restoringTrackInfo;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in flight or an open info dialog both count as restoring, and either
            // one changes the maximum age used for the load below.
            restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;

        // Checking the manager first keeps a recreated activity from starting a second load while
        // one is running.
        if (!Audio24474_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio24474.this, R.array.Audio24474_track_types,
                    R.array.Audio24474_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 86400000; a rotation while the info dialog is open
                // passes 0.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(Audio24474.this);
                builder.playlistKey = PLAYLIST_FOLDER_NAME + "/" + PLAYLIST_NAME;
                builder = builder.withResources(Audio24474.this, R.array.Audio24474_track_files,
                        R.array.Audio24474_track_titles,
                        R.array.Audio24474_track_descriptions,
                        R.array.Audio24474_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.className = getClass().getName();
                // A fixed playlist needs no manager round trip, so it is built and shown
                // synchronously.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // we are being recreated while the playlist is being loaded or expanded
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio24474.this, R.array.Audio24474_track_types,
                        R.array.Audio24474_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While expansion is still running the spinner is restarted here, and
            // PLAYLIST_EXPANDED stops it.
            if (Audio24474_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 takes the text color from the toolbar theme; onToolbarSwatchReady may apply a swatch
        // color later.
        applyToolbarTheme(-1);
    }

    /**
     * Cancels the info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Counterpart of onStop: reads the player type, binds AudioService unless a bind is already
     * done or pending, registers the service, ringtone, cache and playlist receivers, binds the
     * cache service and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the time between bindService and onServiceConnected, so a second
        // onStart in that window does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.cyrevik.nihayat_alalam.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up the intent filter for the audio service so we can get incoming broadcasts of events
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.nihayat_alalam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        // set up the intent filter for the SetRingtoneService so we can get incoming broadcasts
        // of events
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // The cache bind is released in onStop by either flag.
        if (!cacheServiceBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.nihayat_alalam.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // set up the intent filter for the playlist manager so we can get incoming broadcasts
        // of events
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
        updateSeekBar();
    }

    /**
     * Undoes everything onStart set up: it saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache sync, unbinds both services when bound or
     * requested, and unregisters every receiver. Cached views are dropped so they are looked up
     * again on the next start, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio24474_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        // Dropping these makes updateSeekBar and setTrackTitle look the views up again next time.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * For expandable playlists, reloads ads and resyncs with the manager on return: an EXPANDED
     * status triggers a fresh expansion, SAVED reloads with the one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio24474_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    /**
     * A background of -1 means no swatch color, so only the text colors are updated; otherwise the
     * controls bar takes the background and the color is remembered in toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) toolbar.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Saves what onCreate restores. The dialog's scroll offset is captured only while the dialog
     * is showing and its view exists; otherwise the field keeps its last value but is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo",
                trackInfoItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Keeps the share action only when it is enabled. The refresh item is kept only when
     * needRefreshAction is set, and is then remembered so the spinner can be started on it,
     * including a request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem orderItem = menu.findItem(R.id.shuffle_mode);
        if (orderItem != null) {
            SubMenu modeMenu = orderItem.getSubMenu();
            if (modeMenu != null) {
                // Example: SEQUENTIAL ticks shuffle_mode_off; SHUFFLE ticks shuffle_mode_on.
                MenuItem modeOption = modeMenu.findItem(
                        (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on));
                if (modeOption != null) modeOption.setChecked(true);
            }
        }

        orderItem = menu.findItem(R.id.repeat_mode);
        if (orderItem != null) {
            SubMenu modeMenu = orderItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int modeOptionId;
                // An unknown repeat mode ticks the off entry, matching how updateRepeatIndicator
                // draws it.
                switch (mode) {
                    case OFF:
                        modeOptionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeOptionId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeOption = modeMenu.findItem(modeOptionId);
                if (modeOption != null) modeOption.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Performs the context menu action chosen in onTrackContextMenu; items with id -1 go straight
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int menuItemId = item.getItemId();

        if (menuItemId != -1) {
            result = true;
            // Context menu items encode the action as the group id and the track index as the item
            // id (see onTrackContextMenu). So every case below reads menuItemId as a
            // playlist index, not as a resource id.
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // The sound-setting chain: when the write-settings grant is missing,
                        // requestWriteSettings runs first and onActivityResult continues into
                        // requestStorageThenSet, which ends in setRingtoneOfType with the stored
                        // index.
                        if (canWriteSettings()) {
                            requestStorageThenSet(PENDING_CODE_SET_RINGTONE, menuItemId);
                        } else {
                            requestWriteSettings(PENDING_CODE_SET_RINGTONE, menuItemId);
                        }
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(PENDING_CODE_SET_NOTIFICATION, menuItemId);
                        } else {
                            requestWriteSettings(PENDING_CODE_SET_NOTIFICATION, menuItemId);
                        }
                    }
                    break;
                case MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(PENDING_CODE_SET_ALARM, menuItemId);
                        } else {
                            requestWriteSettings(PENDING_CODE_SET_ALARM, menuItemId);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(menuItemId);
                            if (selectedItem != null) {
                                String sendText = describeTrack(selectedItem);
                                // The fallback share text names the app, using the name id
                                // resolved in onCreate.
                                if (sendText.length() == 0) sendText = getString(R.string.listening_to,
                                        AppInfo.getName(Audio24474.this, appNameResId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The third argument true asks for playback after the download,
                            // matching the AUTOPLAY extra of the intent fallback; the cache
                            // service's broadcast carrying AUTOPLAY then reaches
                            // AudioCacheServiceReceiver, which plays the track.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Plain download: the same request with playback off, and AUTOPLAY
                                // false in the intent fallback.
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_UNPIN:
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_PLAY:
                    playTrack(menuItemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_RESUME:
                    playTrack(menuItemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop only act when the row is the current track of the playlist the
                // service is playing; a menu opened for an earlier state is ignored.
                case MENU_PAUSE:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio24474.this, audioService.getClass()));
                    }
                    break;
                case MENU_STOP:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio24474.this, audioService.getClass()));
                    }
                    break;
                // Clears a saved position. On the current track the service also seeks to 0; on
                // any other track only the cache entry is reset, which needs a bound cache
                // service. The list is redrawn when something changed.
                case MENU_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(menuItemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Handles the toolbar and overflow entries. Shuffle entries return false, and repeat entries
     * do so when there is no playlist, which lets the superclass see the selection too, since the
     * final result is result || super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int menuItemId = item.getItemId();

        switch (menuItemId) {
            case com.cyrevik.nihayat_alalam.R.id.share:
                String sendText = "";
                // Share text comes from the service's now-playing text when it has a track and the
                // text is not the no_track string, plus the uri when the item allows showing it;
                // otherwise from the playlist's current item; otherwise from the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        sendText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.showUrl()) {
                        if (sendText.length() > 0) sendText += " ";
                        sendText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sendText = describeTrack(playlist.getCurrentItem());
                }
                // Example: with the service idle and the playlist's current index -1, the text is
                // the listening_to string filled with the app name.
                if (sendText.length() == 0) sendText = getString(R.string.listening_to,
                        AppInfo.getName(Audio24474.this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(shareIntent);
                break;
            case com.cyrevik.nihayat_alalam.R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio24474.this, audioService.getClass()));
                break;
            case com.cyrevik.nihayat_alalam.R.id.refresh:
                // The position is saved first so refreshList can scroll back to the same row after
                // the expansion.
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case com.cyrevik.nihayat_alalam.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case com.cyrevik.nihayat_alalam.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The info dialog reuses the inflated trackInfoView; OK and cancel clear showingTrackInfo so a
     * later recreation does not reopen it. The progress dialog's cancel aborts the running fetch
     * and removes the dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })

                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog is only removed when a fetch was running; otherwise the
                            // cancel just dismisses it.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields: the title falls back to
     * track_has_no_title, and each optional section hides its heading, divider and text when the
     * value is null or empty. For the progress dialog, starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                // The same show-or-hide pattern repeats for artist, album, year, stream details
                // and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out;
                        // trackInfoScrollY is 0 for a new dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams fetch stream data from the uri and reach showTrackInfo. Assets read the
            // bundled file. Other items use ArtworkTask. Files reach Audio24474_FileInfoCallback.
            final AudioItem audioItem = trackInfoItem;
            // Without an item there is nothing to fetch, so removal of the progress dialog is
            // posted to run after this preparation returns.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream is fetched again only when its uri differs from lastHtml;
                    // otherwise the dialog opens at once with LoadedTrack.empty(), which
                    // fillTrackInfo treats as having no data.
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        LoaderCallbacks callback = new LoaderCallbacks() {

                            @Override
                            public void onLoadFinished(LoadedTrack result) {
                                // showTrackInfo clears the pending fetch state and posts the
                                // dialog switch to the handler, so this callback does not touch
                                // dialogs directly.
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onLoadError() {
                                // On failure Audio24474_TrackInfoFailure is posted to the handler.
                                handler.post(new Audio24474_TrackInfoFailure(Audio24474.this));
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio24474_StreamInfoListener(this, audioItem), callback);
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, LoadedTrack.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    LoaderCallbacks callback = new LoaderCallbacks() {

                        @Override
                        public void onLoadFinished(LoadedTrack result) {
                            showTrackInfo(audioItem, result);
                        }

                        @Override
                        public void onLoadError() {
                            handler.post(new Audio24474_TrackInfoFailure(Audio24474.this));
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(new Audio24474_FileInfoCallback(this, audioItem), callback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "music" and uri "track.mp3" give "music/track.mp3";
                            // a null or empty folder leaves the uri as it is.
                            String fullTrackName = audioItem.uri;
                            String audioFolderName = playlist.folder;
                            if (!((audioFolderName == null) || audioFolderName.equals(""))) {
                                fullTrackName = audioFolderName + "/" + audioItem.uri;
                            }
                            // If the asset cannot be opened, the IOException branch clears the
                            // pending fetch and posts Audio24474_ItemInfoFallback instead of
                            // running the task.
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(fullTrackName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new Audio24474_ItemInfoFallback(this, audioItem));
                        }
                    } else {
                        // Items that are not assets go to ArtworkTask by uri, with the same
                        // callbacks.
                        ArtworkTask task = new ArtworkTask(new Audio24474_FileInfoCallback(this, audioItem), callback);
                        trackInfoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                if (handler != null) handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
            }
        }
    }

    /**
     * Turns a fetch result into the dialog fields. Artist, album and year are always set empty
     * here, so onPrepareDialog hides those sections, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, LoadedTrack result) {
        // LoadedTrack.empty() is compared by identity, so only that shared instance counts as no
        // data.
        if ((result != null) && (result != LoadedTrack.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // Example: item title "Station" and song "News" give "Station", two line
                // separators, then "News"; an empty song title leaves just "Station".
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Status reads online for any nonzero status and offline for 0, followed by listener
            // counts, peak, maximum and bitrate, each on its own line.
            trackInfoShoutcast = (result.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                    lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a fetch finishes. The pending task and item are cleared at once so a recreation
     * does not start the fetch again; the handler then swaps the progress dialog for the info
     * dialog with the scroll reset to 0.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadedTrack result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        fillTrackInfo(audioItem, result);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(audioItem.uri);
                    }
                });
    }

    /**
     * Builds the share text for one item. Album, artist and year, each only when non-empty, are
     * joined with ", " in that order inside parentheses after the title, and the uri follows when
     * the item allows it. Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". An
     * empty title uses the uri, a null item uses "", and the result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String result;
        if (audioItem != null) {
            result = audioItem.title;
            if ((result != null) && (result.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));
                if (showAlbum || showArtist || showYear) {
                    result += " (";
                    if (showAlbum) {
                        result += album;
                        if (showArtist) result += ", " + artist;
                        if (showYear) result += ", " + year;
                    } else if (showArtist) {
                        result += artist;
                        if (showYear) result += ", " + year;
                    } else if (showYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (audioItem.showUrl()) {
                    if (result.length() > 0) result += " ";
                    result += audioItem.uri;
                }
            } else {
                String trackName = audioItem.uri;
                result = ((trackName != null) && (trackName.length() > 0) ? audioItem.uri : "");
            }
        } else {
            result = "";
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * The request codes here are the PENDING_CODE values passed to requestPermissions. A grant
     * applies the chosen type to the stored row index. An empty result array counts as a denial,
     * and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PENDING_CODE_SET_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingSubCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PENDING_CODE_SET_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingSubCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PENDING_CODE_SET_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingSubCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingRequestCode = PENDING_CODE_NONE;
        pendingSubCode = -1;
    }

    /**
     * Back from the write-settings screen: the grant is checked again; if it was given and the
     * pending action is intact, the flow continues to the storage permission step, otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != PENDING_CODE_NONE) && (pendingSubCode != -1))
                    requestStorageThenSet(pendingRequestCode, pendingSubCode);
            } else {
                pendingRequestCode = PENDING_CODE_NONE;
                pendingSubCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control buttons. Play sends the playlist's current index (0 without a playlist).
     * Previous and next go to the service only while it holds this playlist; otherwise they just
     * move the playlist's current index and redraw the list. Shuffle toggles and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this activity's playlist on every play, so the play button
                    // always plays the list on screen.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.cyrevik.nihayat_alalam.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex()
                            : 0));
                    intent.putExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio24474.this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio24474.this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Reconciles the cache entries of the playlist with the current playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by runCacheSyncTask before execute; the background work reads the activity's fields
         * through it.
         */
        Audio24474 activity;

        @Override
        protected final Object doInBackground(Object[] arrayOfArgs) {
            boolean changed = false;
            boolean available;
            boolean canQueue;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                available = CachePreferences.isAvailable();
                canQueue = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is an empty item; every
                    // use of matched is also gated by playingCurrent.
                    AudioItem currentItem = (playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; !isCancelled() && (i < count); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matched = audioItem.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // Example: an item marked downloaded whose file was deleted gets
                                // its flag cleared and sets changed.
                                if (item.downloaded && (!available || (activity.audioCacheService == null) ||
                                        (uri == null) || (uri.length() == 0) ||
                                        !new File(activity.audioCacheService.getPath(uri)).exists())) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = item.status;
                                if (canQueue && (status == CacheItem.Status.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri,
                                                false, false);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) &&
                                        (!playingCurrent || !matched)) {
                                    // Example: a row still marked PLAYING after the service moved
                                    // on to another track is reset to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; other states leave it unchanged.
                            if (playingCurrent && matched) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; !isCancelled() && (i < count); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded && (!available ||
                                        (activity.audioCacheService == null) ||
                                        (uri == null) || (uri.length() == 0) ||
                                        !new File(activity.audioCacheService.getPath(uri)).exists())) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * An AsyncTask can execute only once, so each sync gets a new task after the old one is
     * cancelled.
     */
    private void runCacheSyncTask() {
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction follows playlistExpandable and decides whether the refresh item stays in
     * the options menu.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are available.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resource id of the app name, -1 until onCreate resolves it.
     */
    int appNameResId = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.cyrevik.nihayat_alalam.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist with the stored modes, hand it to the service through syncServicePlaylist and
     * redraw. LOADED also saves it and refreshes the seek bar; EXPANDED stops the spinner.
     * NOT_LOADED falls back to expansion, and ERROR stops the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service against
                // the old playlist; a service with no playlist also counts as current.
                boolean isPlayingCurrent = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist loadedPlaylist = Audio24474_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    savePlaylist();
                    // If the service was on the old playlist, it is given the new instance even
                    // when syncServicePlaylist returned early.
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isSeekBarEnabled();
                    updateSeekBar();
                    isLoggingEnabled();
                    // A service paused on this playlist restarts the blinking of the current time.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                    isCacheEnabled();
                }
            } else if ("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrent = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist loadedPlaylist = Audio24474_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                // Stopped even when no playlist was available, since the expansion request has
                // ended.
                stopRefreshSpinner();
            } else if ("com.cyrevik.nihayat_alalam.Audio24474.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name that is not a PlaylistStatus constant is ignored. Only
                    // ERROR_EXPANDING needs a reaction, to stop the spinner that expandPlaylist
                    // started.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback events into the controls, and ignores every broadcast while the service
     * holds some other playlist. STATE_CHANGED updates the controls for the new state and redraws
     * the list; POSITION_CHANGED moves the seek bar; the text and error broadcasts set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.cyrevik.nihayat_alalam.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.STATE");
                    intent.getIntExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);
                    // A missing state name, or one that is no AudioService.PlaybackState constant,
                    // changes nothing.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    // Playing refreshes the seek bar and shows pause. Preparing takes the title
                    // from the service and resets to 0:00. Paused shows play and starts blinking.
                    // Stopped resets to 0:00 and clears the title unless it shows no_track. Each
                    // non-blinking state stops the blink and forces the time visible, so it cannot
                    // stay hidden mid-blink.
                    switch (state) {
                        case Playing:
                            isSeekBarEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) blinkTask.start();
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.cyrevik.nihayat_alalam.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.cyrevik.nihayat_alalam.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        isLoggingEnabled();
                    }
                } else if ("com.cyrevik.nihayat_alalam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String title = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.NOW_PLAYING_TEXT");
                    // Example: empty text shows no_track; non-empty text arriving while stopped,
                    // when the title is not no_track, blanks it instead.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                    setTrackTitle(title);
                } else if ("com.cyrevik.nihayat_alalam.broadcast.ERROR".equals(action)) {
                    String title = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.ERROR_MESSAGE");
                    if ((title != null)) setTrackTitle(title);
                }
            }
        }
    }

    /**
     * LOADED reruns the cache sync. Any other cache broadcast carrying AUTOPLAY plays the row
     * whose uri matches FROM_URI; a uri not in the playlist gives -1 and nothing plays.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            if ("com.cyrevik.nihayat_alalam.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                runCacheSyncTask();
            } else if (intent.getBooleanExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", false) && (playlist != null)) {
                // "Download and play": the download (or the file already in the cache) is played.
                int index = playlist.indexOf(intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI"));
                if (index != -1) playTrack(index);
            }
        }
    }

    /**
     * Each run flips the current time between visible and invisible; it is started while paused
     * and stopped by the other playback states.
     */
    private boolean blinkOn = false;
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The phase flips only while the view exists.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: the seek bar and time follow its position,
     * with -1 shown as 0:00, and the runnable reposts itself on the seek bar until the service
     * stops playing.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekProgress = audioService.getPosition();
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        setCurrentTime(TimeFormat.format(seekProgress));
                    } else {
                        seekBar.setProgress(seekProgress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    isLoggingEnabled();
                }
            }
        }
    };

    /**
     * Rebinds the seek bar to the service. It is enabled only while the service holds this
     * playlist, when max, position and times are taken from the service and polling starts if it
     * plays. A user drag seeks the service only if it still holds this playlist. Otherwise the bar
     * is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view, as after playTrack or onStop, signals the title needs
                    // refreshing from the service.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Connection to AudioService. On connect the playlists are reconciled: a service with no or an
     * empty playlist receives this one; a service holding the same playlist has its instance
     * adopted so index and order changes show in the list; a service on a different playlist is
     * left alone. The indicators follow the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the LocalBinder's serviceRef.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            isLoggingEnabled();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(isCacheEnabled());
                } else if (playlist.isSameAs(serviceList)) {
                    // From here the activity and the service share one playlist object.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(isCacheEnabled());
                    isCacheEnabled();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter audioListAdapter = (adapter != null ? (PlaylistAdapter) adapter : null);
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(serviceList);
                    }
                }
                isCacheEnabled();
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it switches to this activity's cache file and
     * starts a sync so the rows show current download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio24474_cache.dat");
            isCacheEnabled();
            runCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheManager = null;
            isCacheEnabled();
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * Shared file for the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE, separate
     * from the activity preferences that hold the list position.
     */
    private static final String PREFS_FILENAME = "com.cyrevik.nihayat_alalam.AudioActivity";
    private int toolbarColor;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * Compared against by isNewHtml, and saved and restored under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested is set when bindService is
     * called. onStop unbinds on either and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Created with the activity on its main thread; fetch callbacks post dialog changes through
     * it.
     */
    private final Handler handler = new Handler();
}
