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

/**
 * Acts as the adapter's track-selection and context-menu listener and as the click listener for
 * every control button, so the adapter and the buttons call back into this one object.
 */
public class Audio24473 extends AndromoActivity implements PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    /**
     * -1 means the app name has not been looked up yet.
     */
    int appNameResId = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request that is waiting
     * on a permission dialog or the write-settings screen, or -1 when none is waiting. The value
     * also serves as the permission request code, so onRequestPermissionsResult can tell the three
     * sound types apart.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track in that waiting request; every outcome (grant, denial, cancel,
     * negative button) puts both fields back to -1.
     */
    private int pendingIndex = -1;
    /**
     * The list this screen shows. onServiceConnected may swap in the service's own instance when
     * the two describe the same playlist, after which both sides share one object.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so a quick run of messages updates a single toast
     * instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Found lazily by setTrackTitle; playTrack and onStop set it back to null, and updateSeekBar
     * treats a null view as a signal to rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Re-found on every updateSeekBar call and cleared in onStop; the position updater and the
     * broadcast receiver skip their work while it is null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reference taken from the binder in onServiceConnected; it stays set after an unbind and is
     * cleared only in onDestroy, so callers still check it for null.
     */
    private AudioService audioService;
    /**
     * Null until the cache connection arrives; the cache scan, isCachedFile and the context-menu
     * download entries depend on it.
     */
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called, so onStop unbinds a connection that was requested but
     * never delivered and onStart does not bind a second time.
     */
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service returns a LocalBinder whose serviceRef holds the running service
            // instance.
            LocalBinder localBinder = (LocalBinder)binder;
            audioService = (AudioService)localBinder.serviceRef.get();
            serviceBound = true;
            // Done at once so a service that was already playing before this activity started
            // shows its duration, position and button state.
            updateSeekBar();
            // A paused service keeps the time label from blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                stopBlink();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing queued, so it takes this screen's list without starting
                // playback; startPosition 0 and autostart off keep the hand-over silent.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A queued request to start the first track is served as soon as the player is
                // reachable, then cleared so it runs once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons come from the stored preferences, which may have been changed while the
            // service was disconnected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * True between the cache service connecting and disconnecting or onStop.
     */
    private boolean cacheBound;
    /**
     * Set when the cache bind is requested so onStop unbinds even before the connection arrives.
     */
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder)binder;
            cacheService = (AudioCacheService)localBinder.serviceRef.get();
            cacheBound = true;
            // The cache service is told which cache file name belongs to this screen before the
            // scan reads its entries.
            cacheService.switchCache("Audio24473_cache.dat");
            // The scan needs cacheService to be non-null, so it can only do useful work from this
            // point on.
            runCacheUpdateTask();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
        }
    };
    /**
     * Last text given to the title view, kept even when the view is missing so it can be saved in
     * the bundle and put back after recreation.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flags that decide which context-menu entries and toolbar actions are offered; the share flag
     * also gates the share handler.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Set when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found. It is saved in the bundle.
     */
    private boolean refreshAnimating;
    /**
     * True when the resource arrays have to be expanded through the playlist manager; it turns on
     * the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the player are ready; onCreate
     * clears it and each consumer clears it after acting.
     */
    private boolean refreshPending;
    /**
     * Text fields shown in track-info dialog 2, filled by applyTrackInfo and restored from the
     * bundle, so a recreated dialog shows the same content without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Vertical scroll of the dialog's scroll view, read when saving state and reapplied after the
     * dialog text is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being looked up; non-null means a lookup is under way. It is
     * parcelled into the bundle, so preparing dialog 3 after recreation starts the lookup again.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Whether the refresh action stays in the options menu; saved and restored with the bundle.
     */
    private boolean showRefresh;
    /**
     * The refresh menu item, or null when the menu is not built yet or refresh is hidden.
     */
    private MenuItem refreshItem;
    private CacheManager cacheManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Toolbar swatch colour also used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Stream uri that track-info lookups skip; isNewHtml compares against it. Being volatile, a
     * write made on any thread is seen by the next read here.
     */
    volatile String lastBadHtml;
    /**
     * Phase of the time-label blink, flipped on each blink tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the main thread even when a
     * lookup callback arrives from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * BlinkTask runs this runnable; each run flips the current-time label between visible and
     * invisible and inverts blinkOn, and does nothing before that label has been found.
     */
    private BlinkTask blinkController = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * present in parentheses, then the uri when the item asks for it to be shown. Example: title
     * "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)". An item with no
     * title falls back to its uri alone.
     */
    private String getNowPlayingText(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result += title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of the three parts exists, so a
                // bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum)
                            result += ", " + album;
                        if (hasYear)
                            result += ", " + year;
                    }
                    else if (hasAlbum) {
                        result += album;
                        if (hasYear)
                            result += ", " + year;
                    }
                    else if (hasYear)
                        result += year;
                    result += ")";
                }
                // The uri follows after one space; it is appended only on the titled path.
                if (item.showUrl()) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    result += item.uri;
            }
        }
        // A null item yields the listening_to format applied to an empty string.
        return getString(R.string.listening_to, result);
    }
    /**
     * Second step of setting a sound, after write-settings access: it makes sure external storage
     * can be written. When permission is already granted the sound is set at once; otherwise the
     * platform permission request is made, preceded by a confirm dialog when the platform says a
     * rationale should be shown.
     */
    private void  requestRingtonePermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code, so the grant result comes back
                                // to onRequestPermissionsResult under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio24473.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else {
            // Type 1, 2 or 3 maps to the matching RingtoneManager sound type; any other value sets
            // nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished synchronously, so nothing is left waiting.
            pendingType = -1;
            pendingIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age
     * it accepts. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter makes this screen expand the playlist instead.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.action.LOAD", null, this, Audio24473_PlaylistManager.class);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", "Audio24473_playlist.json");
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    /**
     * Fills the dialog fields from a lookup result. For a real result the current song title goes
     * two line breaks below the item title, and the trackInfoShoutcast text lists online status,
     * current and unique listeners, peak, maximum and bitrate on separate lines. A null or empty
     * result leaves only the item title, and the empty status text hides that dialog section.
     */
    private void applyTrackInfo(final AudioItem item, final LoadedTrack info) {
        if (info != null && info != LoadedTrack.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // A status of 0 is shown as offline and any other value as online.
            trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both paths, so onPrepareDialog hides those three
        // sections for every lookup that goes through here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Completion path for a lookup: clearing the task and the pending item first means a later
     * preparation of dialog 3 does not start the lookup again. The dialog work is posted to the
     * handler so it runs on the main thread; it closes the progress dialog, fills the fields,
     * resets the scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards progress dialog 3 completely, so the next
                    // showDialog(3) creates and prepares a fresh one.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * SHUFFLE only recolours the current drawable with the active colour; SEQUENTIAL and any other
     * value reset the shuffle drawable and use the inactive colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies a shuffle mode to the activity's list, then to the service's list, refreshes the
     * icon, stores the mode by enum name and shows the message if there is one. The menu path
     * passes null, so it changes the mode without a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the list right away; switching back to SEQUENTIAL only
            // changes the flag here.
            if (mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the activity's list,
            // or when there is no activity list. When both references are one shared object, the
            // first shuffle makes the orders equal and no second shuffle happens.
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences pref = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after this call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * OFF uses the plain repeat drawable in the inactive colour, ONE_TRACK the repeat-one drawable
     * and ALL_TRACKS the plain drawable, both in the active colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode){
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Sets the repeat mode on the service and on the activity's list, updates the icon and stores
     * the mode by name; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences pref = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 )
            showToast(message);
    }
    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Exactly one of play and pause is made visible, and pause is chosen only when playing is true
     * and the service holds this activity's playlist. Example: the service is playing a list from
     * another screen, so play stays visible here even though audio is running.
     */
    private void updatePlayButtons(final boolean playing) {
        boolean pauseAvailable = (playing) && isPlaybackActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (pauseAvailable) {
                playButton.setVisibility(View.GONE);
            }
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pauseAvailable) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the service reports for that url.
     */
    private boolean isCachedFile(final String url) {
        boolean result = (cacheService != null && url != null && url.length() > 0) && new File(cacheService.getPath(url)).exists();
        return result;
    }
    /**
     * Called with stream uris; false for null and for the uri stored in lastBadHtml, which routes
     * that stream to the empty-info path.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * First step of setting a sound on platforms that gate system settings: the OK button opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes the flow from there.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyrevik.nihayat_alalam"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }
    /**
     * Gives the service a freshly loaded list while keeping its place. If the service's list
     * differs from this activity's list but is the same playlist as the new one, the current track
     * is carried over; if it is a different playlist, the service is left untouched. Otherwise the
     * new list takes the service's player state and becomes the service's list.
     */
    private void syncPlaylistWithService(final Playlist target) {
        if (audioService != null && target != null) {
            Playlist newPlaylist = target;
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSameAs(newPlaylist)) {
                        int newIndex = -1;
                        int oldIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is kept when it still points at the item being
                        // played. Example: the service is on index 4 and that item is the current
                        // one, so index 4 carries over.
                        if ((oldIndex != -1) && AudioItem.sameItem(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                            newIndex = oldIndex;
                        else {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                // Otherwise the playing item is searched for in the new list,
                                // first as an item and then by uri, which covers an item that
                                // moved or was rebuilt during the reload.
                                newIndex = newPlaylist.indexOf(item);
                                if (newIndex == -1)
                                    newIndex = newPlaylist.indexOf(item.uri);
                            }
                        }
                        // An index that is not valid in the new list leaves its current index
                        // unchanged.
                        if (newPlaylist.isValidIndex(newIndex))
                            newPlaylist.setCurrentIndex(newIndex);
                    }
                    else
                        return;
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Empty and null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    // -1 takes the content color from the toolbar theme
    private void applyColors(final int contentColor) {
        if (contentColor == -1) {
            int attrValue = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
            if (attrValue != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrValue));
        }
        else
            activeColor = contentColor;
        inactiveColor = activeColor;
        int attrValue = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
        if (attrValue != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrValue), activeColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(activeColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }
    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that it is not a live stream, and that a ringtone is only set on a device
     * with a phone radio. Each failure shows a long toast. On success SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int track, final int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(track))
                    item = playlist.getItem(track);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
    /**
     * Finds the total-time view lazily; nothing happens while the layout lacks it.
     */
    private void setTotalTime(final String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }
    /**
     * Starts one track: it marks the index current, hands the list to the service and sends the
     * play action with that index. startService keeps the service running independently of the
     * binding. The item is read from the adapter, so without an adapter or a connected service
     * nothing plays. recyclerView must already be set by onCreate.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem)adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.nihayat_alalam.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar rewrite the title from
            // the service.
            trackTitleView = null;
            // Not bound yet: binding with the same intent delivers onServiceConnected, which
            // refreshes the controls; when bound they are refreshed right here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }
    /**
     * Finds the current-time view lazily, which also makes it available to the blink logic.
     */
    private void setCurrentTime(final String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }
    /**
     * Turns a RingtoneManager type into its display name for toasts; any other value throws, and
     * callers pass only the three supported types.
     */
    private String getSoundTypeName(final int soundType) {
        String result;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }
    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState still has
     * the latest title.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    /**
     * Gives "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Builds a playlist shell carrying only its key, modes and class name, publishes it as the
     * manager's current playlist and asks the manager to expand the resource arrays into it and
     * save the result. The answer comes back as PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio24473_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = "Audio24473/playlist_238266_62321_24473";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio24473_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio24473_track_files);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio24473_track_titles);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio24473_track_descriptions);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio24473_track_types);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", "Audio24473_playlist.json");
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    @Override
    public final void onTrackSelected(final int index) {
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    public final void onTrackContextMenu(final ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry requires a phone radio as well as the option flag.
            if (showRingtoneOption && hasCellularService())
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            // The cache and player entries are offered where onContextItemSelected can act on them.
            boolean downloaded = false;
            // Download entries need a bound cache service and a downloadable item: cancel while
            // the item is downloading, both download entries while it is not yet downloaded, and
            // the clear-position entry once it has saved progress.
            if (item != null && cacheService != null && item.isDownloadable()) {
                downloaded = cacheService.isDownloaded(item.uri);
                if (cacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING)
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                else if (!downloaded) {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD_ONLY, trackIndex, 0, R.string.audio_context_menu_download);
                }
                if (cacheService.getItem(item.uri).progress > 0)
                    menu.add(MENU_GROUP_RESUME_FROM_BEGINNING, trackIndex, 0, R.string.audio_context_menu_clear_position);
            }
            // current is true only when the service holds this list and this row is its current
            // index, so audioService is non-null whenever a later check reaches isPlaying.
            boolean current = isPlaybackActive() && playlist.isCurrentIndex(trackIndex);
            // Example: the row is current and playing, so pause and stop are offered; the row is
            // current but paused, so play and stop are offered; any other row gets play only,
            // labelled for the cached copy when downloaded.
            if (!current || !audioService.isPlaying())
                menu.add(downloaded ? MENU_GROUP_PLAY_CACHED : MENU_GROUP_STREAM_AND_CACHE, trackIndex, 0,
                        downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
            if (current && audioService.isPlaying())
                menu.add(MENU_GROUP_PAUSE_PLAYBACK, trackIndex, 0, R.string.audio_context_menu_pause);
            if (current && audioService.hasTrack())
                menu.add(MENU_GROUP_STOP_PLAYBACK, trackIndex, 0, R.string.audio_context_menu_stop);
            if (downloaded)
                menu.add(MENU_GROUP_DELETE_CACHED_COPY, trackIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio24473_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared navigation checker.
        return navigationChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1 )
                        requestRingtonePermission(pendingType, pendingIndex);
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cyrevik.nihayat_alalam.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, previous is sent to the service; otherwise
                // the selection moves inside the local list and the rows are redrawn, without
                // starting playback.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                // Next follows the same split, advancing the local list as a manual step when the
                // service is playing something else or nothing.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the icon.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            int menuId = item.getGroupId();
            switch (menuId) {
                case MENU_GROUP_INFO :
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            // Storing the item before showing dialog 3 lets onPrepareDialog start
                            // the lookup and lets a recreation restart it from the bundle.
                            pendingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE :
                    if (showRingtoneOption) {
                        // Without write-settings access the settings screen comes first;
                        // requestRingtonePermission then handles storage access.
                        if (canWriteSettings())
                            requestRingtonePermission(MENU_GROUP_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION :
                    if (showNotificationOption) {
                        if (canWriteSettings())
                            requestRingtonePermission(MENU_GROUP_NOTIFICATION, index);
                        else
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                    }
                    break;
                case MENU_GROUP_ALARM :
                    if (showAlarmOption) {
                        if (canWriteSettings())
                            requestRingtonePermission(MENU_GROUP_ALARM, index);
                        else
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                    }
                    break;
                // Shares the selected track's description as plain text, falling back to the app
                // name when the text is empty.
                case MENU_GROUP_SHARE :
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String text = getNowPlayingText(selectedItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Only downloadable items that are not live streams are queued; without a bound
                // cache service the request goes through an intent with AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD_ONLY :
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri, false, false);
                            else {
                                Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as download-only but with AUTOPLAY true on the intent path;
                // AudioCacheServiceReceiver plays a track whose cache broadcast carries AUTOPLAY.
                case MENU_GROUP_DOWNLOAD_AND_PLAY :
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                // Both play entries go through playTrack; the group only decided which label the
                // menu showed.
                case MENU_GROUP_PLAY_CACHED :
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_STREAM_AND_CACHE :
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pausing acts only when the service holds this list and the row is its current
                // track, so a long press on another row cannot pause unrelated playback.
                case MENU_GROUP_PAUSE_PLAYBACK :
                    if (audioService != null && playlist != null) {
                        boolean valid = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                        if (valid) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP_PLAYBACK :
                    if (audioService != null && playlist != null) {
                        boolean valid = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                        if (valid) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track the service seeks to 0 and the saved cache progress is
                // cleared; for any other track only the saved progress is cleared. A change
                // redraws the rows so the progress display updates.
                case MENU_GROUP_RESUME_FROM_BEGINNING :
                    if (audioService != null && playlist != null) {
                        boolean valid = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean changed = false;
                        if (valid) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent to that service.
                case MENU_GROUP_DELETE_CACHED_COPY :
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(selectedItem.uri);
                            else {
                                Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default :
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            result = super.onContextItemSelected(item);
        return result;
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio24473_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub once; a failed inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // Fixed-size list with a vertical linear layout; layoutManager is kept for saving and
        // restoring the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name as not yet looked up.
        if (appNameResId == -1)
            appNameResId = AppInfo.getNameResId(this);

        // After recreation the dialog fields, pending lookup, title text and refresh flags come
        // back from the bundle, and the title view is refilled right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIMATING);
            showRefresh = savedInstanceState.getBoolean(SHOW_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        // Cleared on every creation, so a start request is never carried across recreation.
        refreshPending = false;
        if (!Audio24473_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio24473_track_types, R.array.Audio24473_track_files);
            if (playlistExpandable) {
                showRefresh = true;
                // Reload immediately while track info is being shown or fetched, otherwise only if older than a day
                loadPlaylist((showingTrackInfo || pendingTrackItem != null) ? 0L : 86400000L);
            }
            else {
                // The fixed playlist is built from four parallel resource arrays and shown
                // immediately with the stored modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = "Audio24473/playlist_238266_62321_24473";
                builder = builder.withResources(this, R.array.Audio24473_track_files, R.array.Audio24473_track_titles, R.array.Audio24473_track_descriptions, R.array.Audio24473_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                updateList();
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the restored flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio24473_track_types, R.array.Audio24473_track_files);
                showRefresh = playlistExpandable;
            }
            if (Audio24473_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time is stored in lastRotation.
            lastRotation = display.getRotation();
        }
        // Theme colours are applied first; onToolbarSwatchReady can override them later.
        applyColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                result = dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id){
                        // Closing the dialog clears the flag so onPrepareDialog and
                        // onSaveInstanceState stop treating it as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog){
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (showRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, serviceText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                String text = nowPlaying;
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // Refresh records the scroll position and player state before the expansion
                // replaces the list.
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts a lookup every time it is prepared, including after recreation with
            // pendingTrackItem restored from the bundle. Live streams use ShoutcastInfoTask, local
            // assets use AssetMetadataTask, and other URLs use ArtworkTask. A stream reports back
            // through showTrackInfo, a file through Audio24473_FileInfoCallback, and a failed lookup through
            // Audio24473_TrackInfoFailure's toast. A null pending item just closes the progress dialog with an
            // error toast.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For a live stream whose uri equals lastBadHtml, no lookup is made and the dialog
                // opens with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        LoaderCallbacks callback = new LoaderCallbacks() {
                            @Override
                            public void onLoadFinished(final LoadedTrack track) {
                                showTrackInfo(item, track);
                            }
                            @Override
                            public void onLoadError() {
                                // A failed lookup is reported through the handler, on the main
                                // thread.
                                handler.post(new Audio24473_TrackInfoFailure(Audio24473.this));
                            }
                        };
                        ShoutcastInfoTask loader = new ShoutcastInfoTask(new Audio24473_StreamInfoListener(this, item), callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, LoadedTrack.empty());
                }
                else {
                    pendingTrackItem = item;
                    LoaderCallbacks callback = new LoaderCallbacks() {
                        @Override
                        public void onLoadFinished(final LoadedTrack track) {
                            showTrackInfo(item, track);
                        }
                        @Override
                        public void onLoadError() {
                            handler.post(new Audio24473_TrackInfoFailure(Audio24473.this));
                        }
                    };
                    // Asset paths are resolved inside the playlist folder. Example: folder "audio"
                    // and uri "a.mp3" open "audio/a.mp3"; an empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask loader = new AssetMetadataTask(new Audio24473_FileInfoCallback(this, item), callback);
                        trackInfoTask = loader;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor assetFd = getAssets().openFd(uri);
                            loader.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException error) {
                            error.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio24473_ItemInfoFallback(this, item));
                                showToast(getString(R.string.unable_to_read_metadata_from_file));
                            }
                        }
                    }
                    else {
                        ArtworkTask loader = new ArtworkTask(new Audio24473_FileInfoCallback(this, item), callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        showToast(getString(R.string.unable_to_get_metadata));
                    }
                });
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio24473_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(REFRESH_ANIMATING, refreshAnimating);
        savedInstanceState.putBoolean(SHOW_REFRESH, showRefresh);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.cyrevik.nihayat_alalam.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The player broadcasts state, now-playing text, position, track and error changes;
            // all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.cyrevik.nihayat_alalam.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.nihayat_alalam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.nihayat_alalam.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.nihayat_alalam.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.nihayat_alalam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.nihayat_alalam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            // Cache broadcasts: LOADED triggers a rescan; DOWNLOADED and ALREADY_IN_CACHE may
            // start playback when they carry AUTOPLAY.
            IntentFilter filter = new IntentFilter("com.cyrevik.nihayat_alalam.AudioCache.broadcast.LOADED");
            filter.addAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // With no service yet this only disables the seek bar; the connection callback refreshes
        // it again.
        updateSeekBar();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio24473_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int swatch, int contentColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout control = (LinearLayout)findViewById(R.id.music_controls);
            if (control != null)
                control.setBackgroundColor(toolbarColor);
        }
        applyColors(contentColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so playback
     * from another screen does not change these controls. STATE_CHANGED carries the new state by
     * enum name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.cyrevik.nihayat_alalam.broadcast.STATE_CHANGED".equals(action)) {
                    String requestedState = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.STATE");
                    intent.getIntExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);
                    // A missing STATE, or one that names no PlaybackState constant, changes nothing.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(requestedState);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    // Preparing shows the new title, the pause button and a zeroed position;
                    // Stopped resets the position, shows play and blanks the title unless it is
                    // the no_track text; Playing refreshes the seek bar, which restarts the
                    // position updater; Paused shows play and stops the blink.
                    switch (state) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            startBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            startBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            startBlink();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            stopBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their playing and paused
                    // markers follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.cyrevik.nihayat_alalam.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar maximum, which
                        // updateSeekBar sets from the service's duration.
                        int position = intent.getIntExtra("com.cyrevik.nihayat_alalam.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                }
                else if ("com.cyrevik.nihayat_alalam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track placeholder; while stopped, a title other
                    // than that placeholder is cleared instead of replaced.
                    String text = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.cyrevik.nihayat_alalam.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.cyrevik.nihayat_alalam.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message leaves it unchanged.
                    String message = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    /**
     * Background scan that reconciles each playlist item with the cache service and reports
     * whether any cache entry changed. Its activity field must be set before execute, because
     * doInBackground reads the activity's playlist and services directly.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio24473 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per scan.
                boolean cleanupEnabled = CachePreferences.isAutoRemoveEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Item statuses are tied to playback only when the service is playing this
                    // same list; otherwise the empty item is the one matched against.
                    boolean sameAsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (sameAsActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) stops the scan
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag stays set only when auto-remove is enabled
                                    // and the file exists; in every other case it is cleared.
                                    boolean fileKept = cleanupEnabled && activity.isCachedFile(url);
                                    if (!fileKept) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued items that can be downloaded and
                                // are not live streams are downloaded.
                                if (downloadEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // A playing or streaming status on any item other than the
                                    // service's current one is reset to STOPPED.
                                    if (!sameAsActive || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Applies to the current track whether cached or not
                            if (sameAsActive && isCurrentItem) {
                                // The current item's status mirrors the service: STREAMING or
                                // PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the downloaded flags are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(cleanupEnabled && activity.isCachedFile(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }
        @Override
        protected final void onPostExecute(Object object) {
            Boolean updated = (Boolean)object;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Cancels the previous scan so only the newest one reports, then starts a new one for the
     * current playlist. It runs when the cache service connects, when the cache finishes loading
     * and whenever updateList shows a list.
     */
    private void runCacheUpdateTask() {
        if (cacheUpdateTask != null)
            cacheUpdateTask.cancel(true);
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }
    /**
     * True when no TelephonyManager is available or the device has a phone type other than NONE; a
     * device without a phone radio gets false, which hides and blocks the ringtone option.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }
    // Without a menu item yet, the animation starts once the options menu is created
    private void startRefreshAnimation() {
        // The flag is also saved in the bundle, so a start still waiting survives recreation.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }
    /**
     * Collapses the refresh action view if the item exists and clears any waiting start.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }
    /**
     * Zeroes the seek bar and the current-time label after playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    /**
     * Re-finds the seek bar on every call. When the service is playing this list, it enables the
     * bar, sets maximum, position and both time labels (0:00 for -1 values), schedules the
     * position updater one second out while playing and installs the drag listener; otherwise it
     * disables the bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean sameAsActive = isPlaybackActive();
            if (audioService != null && sameAsActive) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title has not been written since it was last
                    // cleared, so it is taken from the service now.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar view, final int position, final boolean userInitiated) {
                        if (userInitiated) {
                            if ( audioService != null) {
                                if (isPlaybackActive())
                                    audioService.seekTo(position);
                                setCurrentTime(TimeFormat.format(position));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(final SeekBar view) {}
                    @Override
                    public final void onStopTrackingTouch(final SeekBar view) {}
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
    // Refreshes the position once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // It reposts itself only while the service is playing, so the updates stop
                    // after a pause or stop and resume when updateSeekBar runs again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater,1000);
                }
            }
        }
    };
    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE request, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.action.SAVE", null, this, Audio24473_PlaylistManager.class);
        intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", "Audio24473_playlist.json");
        Audio24473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Gate used by most controls: true only when the service is connected, this activity has a
     * list and the service's list is the same playlist.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    /**
     * Before API 23 no separate write-settings permission exists, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = android.provider.Settings.System.canWrite(this);
        return result;
    }
    /**
     * Blinking starts only after the current-time label has been found, and the label is made
     * visible as the blink begins.
     */
    private void startBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }
    /**
     * Reacts to playlist manager results. A loaded or expanded list replaces this activity's list
     * with the stored modes, is synced with the service and shown again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAsActive = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Computed before the list is replaced: true when the service has no list or
                    // already plays the old one, so the new list should reach it too.
                    sameAsActive = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio24473_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back at once through the manager.
                    savePlaylist();
                    if (sameAsActive) {
                        // sameAsActive can only be true when audioService is non-null, so this
                        // call is reached only with a connected service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        sameAsActive = isPlaybackActive();
                        if (sameAsActive) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                stopBlink();
                        }
                    }
                }
            }
            else if ("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the resource arrays are expanded instead.
                expandPlaylist();
            }
            else if ("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsActive = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    sameAsActive = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio24473_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No save here; the expansion request already asked the manager to save after
                    // expanding.
                    if (sameAsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.cyrevik.nihayat_alalam.Audio24473.PlaylistManager.broadcast.ERROR".equals(action)) {
                String requestedState = intent.getStringExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.STATUS");
                if (requestedState != null) {
                    // A name that is not a PlaylistStatus constant is ignored. Only
                    // ERROR_EXPANDING has an effect here: it ends the refresh animation.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(requestedState);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.nihayat_alalam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * LOADED starts a cache rescan; any other cache broadcast can start playback when it carries
     * AUTOPLAY and its uri is found in this list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("com.cyrevik.nihayat_alalam.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                runCacheUpdateTask();
            else if (intent.getBooleanExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", false) && playlist != null) {
                // "Download and play": the download (or the file already in the cache) is played.
                int index = playlist.indexOf(intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI"));
                if (index != -1)
                    playTrack(index);
            }
        }
    }
    /**
     * Shows the current playlist: it starts a cache scan, creates the adapter on first use (this
     * activity is both its selection and its context-menu listener) or gives the existing adapter
     * the new list, restores the scroll position saved by savePosition and serves a waiting start
     * request.
     */
    private void updateList() {
        // A new playlist is checked against the cache.
        runCacheUpdateTask();
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null)  {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio24473);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // getPreferences uses this activity's own preferences file, separate from the named
            // file that holds the modes; a missing entry scrolls to row 0.
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int index = pref.getInt(PROPERTY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameAsActive = playlist.isSameAs(audioService.getPlaylist());
                // Reads as idle, or paused while holding another list. Example: the service is
                // paused on this same list, so nothing restarts and the paused track is kept.
                if (audioService.isIdle() || audioService.isPaused() && !sameAsActive)
                    playTrack(0);
                refreshPending = false;
            }
        }
    }
    /**
     * Key for the saved scroll row in this activity's own preferences.
     */
    private static final String PROPERTY_LIST_INDEX = "listIndex";
    /**
     * Named file holding the shuffle and repeat modes, read and written by the mode getters and
     * setters.
     */
    private static final String PREFERENCE_FILENAME = "com.cyrevik.nihayat_alalam.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Reads the stored repeat mode by enum name, with OFF as the default for a missing entry.
     * Writers store only mode.name(), so the stored text matches a constant; the later chain
     * through the playlist and the service covers an unavailable preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences pref = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            result = Playlist.RepeatMode.valueOf(pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }
    /**
     * Same scheme for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences pref = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            result = Playlist.ShuffleMode.valueOf(pref.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed on one side only loses
     * that value on recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String REFRESH_ANIMATING = "StartProgressWhenActionReady";
    private static final String SHOW_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Records the first fully visible row, or 0 when none is fully visible such as an empty list,
     * plus the list's player state name and current index, in this activity's preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(PROPERTY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK_INDEX = "currentTrack";
    /**
     * Action ids for the track context menu. Values 1 to 3 also serve as pendingType and as
     * permission request codes, and they must stay equal to the cases in requestRingtonePermission
     * and onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_CACHED = 14;
    private static final int MENU_GROUP_STREAM_AND_CACHE = 15;
    private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
    private static final int MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int MENU_GROUP_RESUME_FROM_BEGINNING = 18;
    private static final int MENU_GROUP_DELETE_CACHED_COPY = 19;
}
