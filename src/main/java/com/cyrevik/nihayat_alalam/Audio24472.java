/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and controls a bound
 * playback service and a bound download cache service. Both services are bound in onStart and
 * unbound in onStop. Clicks and context-menu picks become service intents or direct service calls.
 * Playback changes come back as broadcasts that update the seek bar, buttons and title, and a
 * one-second runnable polls the position while a track plays. The playlist is built from resource
 * arrays, or for an expandable playlist it is loaded or expanded by a playlist manager service
 * that answers with broadcasts. Shuffle and repeat modes are kept in shared preferences and copied
 * onto both the local and the service playlists. Track info is fetched in a background task behind
 * a progress dialog, and the results dialog is rebuilt from saved fields after a configuration
 * change.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's listener for track
 * selection and context menus. A row tap therefore arrives at onTrackSelected, and a long press
 * arrives at onTrackContextMenu.
 */
public class Audio24472 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstLaunch = true;
	/**
	 * Static, so every instance of this screen shares it. isParentReachable asks it whether the
	 * parent screen can be reached, passing this activity and the "material" key.
	 */
	private static AndromoActivity.NavigationChecker sParentChecker = new AndromoActivity.NavigationChecker();

	/**
	 * Holds the last text put in the title view. It is saved under "StatusText" and restored in
	 * onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no-track
	 * string to decide whether to blank the title.
	 */
	private String mStatusText;
	private int mToolbarColor;

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio24472_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the "listening to" text for a track, e.g. "Title (Album, Band, Year) uri".
	 * Optional fields (album, band, year) are only included if they have content.
	 * @param audioItem The track to label. May be null.
	 * @return The "listening to" text, with an empty label if there is no track.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackName;

		if (audioItem != null) {
			trackName = audioItem.title;

			// When there is a non-empty title, the label is the title plus optional details. When
			// the title is missing or empty, the uri alone stands in for it. With neither, the
			// label is empty.
			if (trackName != null && trackName.length() > 0) {
				String album = audioItem.album,
						band = audioItem.artist,
						year = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0),
						hasBand = (band != null && band.length() > 0),
						hasYear = (year != null && year.length() > 0);

				// Present fields are joined with ", " inside one pair of parentheses. For example,
				// album "A" and year "Y" with no band give "Title (A, Y)".
				if (hasAlbum || hasBand || hasYear) {
					trackName += " (";

					if (hasAlbum) {
						trackName += album;

						if (hasBand) {
							trackName += ", " + band;
						}

						if (hasYear) {
							trackName += ", " + year;
						}
					}
					else if (hasBand) {
						trackName += band;

						if (hasYear) {
							trackName += ", " + year;
						}
					}
					else if (hasYear) {
						trackName += year;
					}

					trackName += ")";
				}

				// showUrl decides whether the uri is appended after a space. For example, title
				// "T" with album "A" and uri "u" gives "T (A) u". The length check only matters if
				// the text built so far is empty.
				if (audioItem.showUrl()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}

					trackName += audioItem.uri;
				}
			}
			else {
				// Without a title, the uri is used when present. Otherwise the empty string is
				// formatted into the listening_to resource just like a real name.
				String path = audioItem.uri;

				if (path != null && path.length() > 0) {
					trackName = audioItem.uri;
				}
				else {
					trackName = "";
				}
			}
		}
		else {
			trackName = "";
		}

		// The label is always wrapped in the listening_to format resource. The share path
		// therefore receives the formatted text, not the bare track name.
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * -1 means the app name resource has not been looked up yet. onCreate fills it once from
	 * AppInfo. Both share paths pass it to AppInfo.getName when they need a fallback label.
	 */
	int mAppNameResId = -1;

	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
	 * view, onCreate restores it, and onPrepareDialog reapplies it. showTrackInfo resets it to 0
	 * for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * Display rotation recorded at the end of onCreate. It stays -1 if the default display could
	 * not be obtained.
	 */
	private int lastRotation = -1;
	/**
	 * Contents of the track info dialog (dialog id 2). showTrackInfo fills these fields, and they
	 * are saved and restored through the instance state so the dialog can be refilled after
	 * recreation. In onPrepareDialog, a null or empty field hides its heading, line and text.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * Track whose info lookup is in progress. It is set before showDialog(3) and saved as a
	 * parcelable so a recreated screen knows a lookup was running. It is cleared when the lookup
	 * finishes, fails to open an asset, or is cancelled, and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background lookup running behind the progress dialog. The dialog's cancel listener and
	 * onDestroy cancel it. showTrackInfo and the asset failure path set it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream or asset whose info lookup failed. isNewStatusHtml compares
	 * against it, so a live stream that failed before is not queried again. Its dialog then shows
	 * only the item's own title and description.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * Keeps a ringtone request while the user is away at a permission prompt or the write-settings
	 * screen. The type is 1 for ringtone, 2 for notification and 3 for alarm, and the action is
	 * the playlist position. -1 in both means nothing is pending. The cancel paths and
	 * onRequestPermissionsResult reset both fields.
	 */
	private int pendingType = -1,
			pendingAction = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast. Each new message changes the text of this same toast and
	 * shows it again.
	 */
	private Toast toast = null;

	/**
	 * Starting tints for the player controls. applyTheme replaces both, using either the toolbar
	 * theme or the swatch color. The inactive tint marks shuffle and repeat when they are off.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceStarting covers the gap between bindService and onServiceConnected. Because of it,
	 * onStart does not bind twice and onStop still unbinds a binding that has not connected yet.
	 * pendingRefresh asks for the first track to play once both the playlist and the service are
	 * ready. retainingInstance is set when a non-configuration instance is retained and cleared in
	 * onPause.
	 */
	private boolean serviceBound = false,
			serviceStarting = false,
			ringtoneEnabled = true,
			notificationEnabled = true,
			alarmEnabled = true,
			shareEnabled = true,
			mShareMenuShown = true,
			retainingInstance,
			pendingRefresh;
	/**
	 * Playlist shown by the list. It can be replaced by the service's own instance or by the
	 * playlist manager's result, so methods read this field each time instead of keeping their own
	 * copy.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * The four broadcast receivers are registered in onStart only when their field is null. onStop
	 * unregisters each one and nulls the field so the next onStart registers it again.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean blinkOn = false,
			playlistExpandable;
	/**
	 * Created while the activity is constructed on the main thread. Runnables posted from loader
	 * callbacks therefore run on the main thread, where they can show dialogs and change views.
	 */
	private final Handler handler = new Handler();

	private TextView titleView;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private View trackInfoView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * progressWhenReady records a refresh indicator that was requested before the menu item
	 * existed, and onCreateOptionsMenu shows it later. needRefreshAction decides whether the
	 * refresh item is kept in the menu at all. Both values survive recreation through the saved
	 * state.
	 */
	private boolean progressWhenReady,
			needRefreshAction;

	/**
	 * Reconciles playlists on connect. An empty service playlist receives this screen's playlist.
	 * A service playlist from the same source replaces the local one, so both share one instance.
	 * A playlist from another source is left playing. The shuffle and repeat indicators are then
	 * redrawn from preferences.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service instance, so from here on the activity
			// calls service methods directly.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A service that was already paused when the screen connected resumes the blinking of
			// the current time.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist(),
						currentPlaylistCopy = null;

				if (currentPlaylist != null) {
					currentPlaylistCopy = currentPlaylist;
				}

				// currentPlaylistCopy is the same reference as currentPlaylist, so this branch
				// covers both a missing and an empty service playlist. In that case autostart is
				// turned off so handing over the playlist does not start playback.
				if (currentPlaylistCopy == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(currentPlaylistCopy)) {
					// Adopting the service's instance keeps the current index and player state
					// that the service maintains. The adapter is pointed at the same object so the
					// list shows them.
					playlist = currentPlaylistCopy;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylistCopy);
					}
				}

				// A refresh that was waiting for the service starts the first track now and is
				// then cleared, so it runs only once.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			// The indicators follow the saved preferences, not the modes held by the service's
			// playlist.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * At most one sync runs at a time. runCacheSyncTask cancels the previous task before starting
	 * a new one, and onStop cancels the running one.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean cacheServiceBound;
	private boolean cacheServiceStarting;

	private AudioCacheService audioCacheService;

	/**
	 * On connect, the cache service is switched to this screen's cache file and the playlist is
	 * checked against it at once.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio24472_cache.dat");
			runCacheSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// cacheServiceBound is cleared so the next onStart binds again.
			cacheClient = null;
		}
	};

	private CacheManager cacheClient;

	/*
	 * Helper to blink the text in the current time view when it's paused.
	 */
	private BlinkTask blinkHelper = new BlinkTask(new Runnable() {
		// Each run flips blinkOn, so every tick of BlinkTask toggles the time view between visible
		// and invisible. stopBlinking makes it visible at the end so it is never left hidden.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/*
	 * Helper to update the current time view as the track plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
		// itself when playback pauses or stops. updateSeekBar starts it again. A position of -1
		// shows "0:00".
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/*
	 * Show the status text in the track title view.
	 */
	private void setTrackTitle(String title) {
		// The text is stored before the view lookup, so it is saved even when the view is missing.
		// The view is cached. playTrack and onStop clear the cache, and updateSeekBar reads a null
		// titleView as a cue to fetch the now-playing text.
		mStatusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/*
	 * Show the current playback time.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/*
	 * Show the duration of the track.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Returns "audio_event": the literal is lowercased and "_event" is appended.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking() {
		// Acts only after the time view has been found. It then stops the blinker and forces the
		// view visible, whatever phase the blink was in.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the bar and the current time back to zero. The Stopped broadcast uses it, so a stopped
	 * track shows 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// trackInfoView exists only after onCreateDialog(2) has inflated it. If it is missing,
			// the dialog keeps its previous contents.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (trackInfo != null) {
					String title = trackInfoTitle;

					// An empty or null title shows the track_has_no_title string instead, so the
					// title line is never blank.
					if (title != null && title.length() > 0) {
						trackInfo.setText(title);
					}
					else {
						trackInfo.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
						artistLine = trackInfoView.findViewById(R.id.artist_line);

				trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);

				String artist = trackInfoArtist;

				// The artist, album, year, status and description rows all follow one rule. A
				// non-empty value shows the heading, line and text. A null or empty value sets all
				// three to GONE, so the row leaves no gap.
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (trackInfo != null) {
						trackInfo.setText(artist);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading),
						albumLine = trackInfoView.findViewById(R.id.album_line);

				trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);

				String album = trackInfoAlbum;

				if (album != null && album.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (trackInfo != null) {
						trackInfo.setText(album);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading),
						yearLine = trackInfoView.findViewById(R.id.year_line);

				trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);

				String year = trackInfoYear;

				if (year != null && year.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (trackInfo != null) {
						trackInfo.setText(year);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
						shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

				trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				String shoutcast = trackInfoShoutcast;

				if (shoutcast != null && shoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (trackInfo != null) {
						trackInfo.setText(shoutcast);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
						descriptionLine = trackInfoView.findViewById(R.id.description_line);

				trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);

				String description = trackInfoDescription;

				if (description != null && description.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (trackInfo != null) {
						trackInfo.setText(description);
						trackInfo.setVisibility(View.VISIBLE);

						// Scroll the dialog to its previously saved scroll position.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							final ScrollView finalScrollView = scrollView;

							// Posting waits until the new description has been laid out.
							// ScrollView clamps scrollTo to its content height, so scrolling at
							// once could stop short of the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									finalScrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// The final local copy lets the callbacks below keep this item even after
			// pendingTrackInfoItem is cleared or replaced.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				// A live stream is queried for its status page unless the same uri failed last
				// time. In that case showTrackInfo gets LoadedTrack.empty() and the dialog shows
				// only the title and description.
				if (item.type.isLiveStream()) {
					if (isNewStatusHtml(item.uri)) {
						pendingTrackInfoItem = item;
						// Audio24472_StreamInfoListener receives the stream data. The loader
						// callbacks send a success to showTrackInfo and a failure to an alert. The
						// task is stored so a cancel on the progress dialog can stop it.
						ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio24472_StreamInfoListener(this, item), new LoaderCallbacks() {
							public void onLoadFinished(final LoadedTrack result) {
								showTrackInfo(item, result);
							}

							// The alert is built inside a handler post, so it runs on the main
							// thread whichever thread reports the error. lastBadHtml records the
							// uri so the next request for this stream skips the lookup.
							public void onLoadError() {
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											lastBadHtml = item.uri;

											AlertDialog.Builder b = new AlertDialog.Builder(Audio24472.this);

											b.setTitle(R.string.dialog_alert_title)
													.setMessage(R.string.unable_to_get_track_info_error)
													.setCancelable(true)
													.setPositiveButton(R.string.dialog_alert_button, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															// removeDialog(3) dismisses and discards the
															// progress dialog that is still open behind the
															// alert. The next showDialog(3) then builds a new
															// one.
															dialog.cancel();
															removeDialog(3);
														}
													});

											AlertDialog a = b.create();
											a.setCanceledOnTouchOutside(false);
											a.show();
										}
									});
								}
							}
						});
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, LoadedTrack.empty());
					}
				}
				else {
					// Files and assets are read for embedded tags, and both kinds share these
					// callbacks.
					pendingTrackInfoItem = item;

					final LoaderCallbacks callbacks = new LoaderCallbacks() {
						public void onLoadFinished(LoadedTrack result) {
							showTrackInfo(item, result);
						}

						public void onLoadError() {
							// Clearing the pending item stops onSaveInstanceState from recording
							// this lookup as still running.
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										AlertDialog.Builder b = new AlertDialog.Builder(Audio24472.this);

										b.setTitle(R.string.dialog_alert_title)
												.setMessage(R.string.unable_to_get_track_info_error)
												.setCancelable(true)
												.setPositiveButton(R.string.dialog_alert_button, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
														removeDialog(3);
													}
												});

										AlertDialog a = b.create();

										a.setCanceledOnTouchOutside(false);
										a.show();
									}
								});
							}
						}
					};

					// Assets are opened through a file descriptor, and other files are passed by
					// uri to ArtworkTask. Either task reports to Audio24472_FileInfoCallback.
					if (item.isAsset()) {
						final AssetMetadataTask task = new AssetMetadataTask(new Audio24472_FileInfoCallback(this, item), callbacks);

						trackInfoTask = task;

						try {
							String assetFileName = item.uri,
									audioFolder = playlist.folder;
							
							// The playlist folder, when set, prefixes the asset name. For example,
							// folder "f" and uri "a.mp3" open "f/a.mp3". A null or empty folder
							// leaves the name as it is.
							if (audioFolder != null && ! "".equals(audioFolder)) {
								assetFileName = audioFolder + "/" + assetFileName;
							}
							
							// openFd throws IOException for a missing or compressed asset. The
							// catch clears the pending lookup and shows the info dialog under an alert
							// naming the track.
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFileName);
							task.execute(assetFileDescriptor);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								// The info dialog still shows the item's title and description, so
								// the progress dialog is never left open.
								handler.post(new Audio24472_ItemInfoFallback(this, item));
								// This alert is posted after the fallback runnable, so it opens on
								// top of the info dialog. Its message names the track, using the
								// no-track string when there is no title.
								handler.post(new Runnable() {
									public void run() {
										String title;

										if (item != null) {
											title = item.title;
										}
										else {
											title = getString(R.string.no_track);
										}

										lastBadHtml = item.uri;

										AlertDialog.Builder b = new AlertDialog.Builder(Audio24472.this);

										b.setTitle(R.string.dialog_alert_title)
												.setMessage(getString(R.string.unable_to_get_asset_metadata_error, title))
												.setCancelable(true)
												.setPositiveButton(R.string.dialog_alert_button, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
														removeDialog(3);
													}
												});

										AlertDialog a = b.create();

										a.setCanceledOnTouchOutside(false);
										a.show();
									}
								});
							}
						}
					}
					else {
						// The uri goes to the task directly. The task is stored so the progress
						// dialog's cancel can stop it.
						ArtworkTask task = new ArtworkTask(new Audio24472_FileInfoCallback(this, item), callbacks);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// With no item to look up, dialog 3 only gets an alert. Confirming the alert
				// removes the progress dialog.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							AlertDialog.Builder b = new AlertDialog.Builder(Audio24472.this);

							b.setTitle(R.string.dialog_alert_title)
									.setMessage(R.string.error_no_current_audio_item)
									.setCancelable(true)
									.setPositiveButton(R.string.dialog_alert_button, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											removeDialog(3);
										}
									});

							AlertDialog a = b.create();

							a.setCanceledOnTouchOutside(false);
							a.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the task and the pending item at once, then on the main thread replaces the progress
	 * dialog with dialog 2. With no loaded data, the dialog shows the item title and an empty
	 * status row. Otherwise the stream's song title follows the item title after a blank line, and
	 * the status row lists online state, listeners, peak, maximum and bitrate on separate lines.
	 */
	void showTrackInfo(AudioItem audioItem, LoadedTrack result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		final AudioItem item = audioItem;
		final LoadedTrack localInfo = result;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// LoadedTrack.empty() is compared by reference, so only the shared empty
					// instance, or null, takes this branch.
					if (localInfo == null || localInfo == LoadedTrack.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String eol = System.getProperty("line.separator");

						if (localInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + localInfo.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						String statusLabel;

						// Any non-zero status counts as online.
						if (localInfo.status != 0) {
							statusLabel = getString(R.string.metadata_status_online);
						}
						else {
							statusLabel = getString(R.string.metadata_status_offline);
						}

						trackInfoShoutcast = statusLabel + eol + getString(R.string.metadata_current_listeners,
								localInfo.currentListeners,
								localInfo.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, localInfo.peakListeners) + eol + getString(R.string.metadata_max_listeners, localInfo.maxListeners) +
								eol + getString(R.string.metadata_bitrate, localInfo.bitrate);
					}

					// This path always blanks artist, album and year, so those rows stay hidden.
					// The description comes from the playlist item, not from the loaded data.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens at the top. Only a recreated dialog reuses a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewStatusHtml(item.uri);
				}
			});
		}
	}

	private void runCacheSyncTask() {
		// Cancelling first means an older pass cannot overwrite the adapter after a newer one. The
		// task reads playlist and services through its activity field, so the field must be set
		// before execute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}

		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Returns true for a non-null uri that differs from the last failed one. A null uri is never
	 * new.
	 */
	private boolean isNewStatusHtml(String html) {
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, then saves it under
	 * PLAYLIST_MODE for loadShuffleMode. When the two playlists already share one order, for
	 * example when they are the same instance, the service copy is not shuffled a second time.
	 * This keeps the list and the player in step.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;

		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || ! audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// The same preferences file is read by loadShuffleMode and loadRepeatMode. commit writes
		// synchronously, so the next load sees the new value.
		SharedPreferences settings = getSharedPreferences("com.cyrevik.nihayat_alalam.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();

			if (settingsEditor != null) {
				settingsEditor.putString("PLAYLIST_MODE", mode.name());
				settingsEditor.commit();
			}
		}

		// The menu paths pass null, so only the indicator clicks show a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service, the local playlist, the indicator and the REPEAT_MODE preference are updated
	 * together, so later loadRepeatMode calls agree with the player.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.cyrevik.nihayat_alalam.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();

			if (settingsEditor != null) {
				settingsEditor.putString("REPEAT_MODE", repeatMode.name());
				settingsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Share is either pinned as an always-visible action with its icon or removed. Refresh is
		// kept only when needRefreshAction is set, and its reference is stored for showRefreshItem
		// and hideRefreshItem.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (mShareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A refresh indicator requested before this menu existed was recorded in
			// progressWhenReady, and it is shown now.
			if (progressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/*
	 * Play the track picked from the list.
	 */
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions are ignored, so nothing plays and the current index stays as it was.
		if (position >= 0) {
			playTrack(position);

			String eventKey = getEventKey(),
					eventValue = getActivityTitleForAnalytics();
		}
	}

	/*
	 * Create the context menu for the list.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for a row. The group id carries the action and the item id
		// carries the row position, which onContextItemSelected reads back: 6 info, 1 to 3
		// ringtone, notification and alarm, 4 share, 11 to 13 download actions, 14 and 15 play, 16
		// pause, 17 stop, 18 clear position, 19 delete download.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem activityItem = playlist.getItem(position);

			if (activityItem != null) {
				menu.setHeaderTitle(activityItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a device with telephony as well as the enabled flag.
			// Notification and alarm entries need only their flags.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}

			// The cache and player entries are offered where onContextItemSelected can act on them.
			boolean downloaded = false;

			// Download entries need the cache service to be bound and the item to be downloadable.
			// While a download runs, only cancel is offered. Once the item is downloaded, neither
			// download entry appears.
			if (activityItem != null && audioCacheService != null && activityItem.isDownloadable()) {
				downloaded = audioCacheService.isDownloaded(activityItem.uri);

				if (audioCacheService.getStatus(activityItem.uri) == CacheItem.Status.DOWNLOADING) {
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				else if (! downloaded) {
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}

				// Clear position appears only when the cache has recorded progress above zero for
				// this uri and the playback service is bound.
				if (audioService != null && audioCacheService.getItem(activityItem.uri).progress > 0) {
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_clear_position);
				}
			}

			// current means this row is the service's current track in a playlist from the same
			// source. Play appears unless that track is playing, Pause only while it plays, and
			// Stop whenever the service holds a track. Group 14 marks playing a downloaded copy
			// and 15 a normal play, and both are handled the same way.
			boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);

			if (! current || ! audioService.isPlaying()) {
				menu.add(downloaded ? 14 : 15, position, Menu.NONE,
						downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
			}

			if (current && audioService.isPlaying()) {
				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
			}

			if (current && audioService.hasTrack()) {
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
			}

			if (downloaded) {
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
		}
	}
	
	/*
	 * Handle clicks on the context menu's items.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position stored by onTrackContextMenu, not a menu resource id.
		boolean handled = false;
		int position = item.getItemId();

		if (position != ListView.INVALID_POSITION) {
			int group = item.getGroupId();

			switch (group) {
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioItem.type.isLiveStream();

							// The item is stored before showDialog(3) because onPrepareDialog
							// reads it from the field to start the lookup.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}

					handled = true;
					break;
				}
				case 1: {
					if (ringtoneEnabled) {
						// If system settings can already be written, the request goes straight to
						// the storage permission step. Otherwise the user is sent to the
						// write-settings screen, and onActivityResult resumes the request.
						if (canWriteSettings() == true) {
							requestStoragePermissionAndSet(1,
									position);
						}
						else {
							requestWriteSettingsAndSet(1,
									position);
						}
					}

					handled = true;
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings() == true) {
							requestStoragePermissionAndSet(2,
									position);
						}
						else {
							requestWriteSettingsAndSet(2,
									position);
						}
					}

					handled = true;
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings() == true) {
							requestStoragePermissionAndSet(3,
									position);
						}
						else {
							requestWriteSettingsAndSet(3,
									position);
						}
					}

					handled = true;
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						
						if (playlist != null) {
							String trackName = "";
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null) {
								// The share text is the formatted track label. If that label comes
								// back empty, the app name is used in its place.
								trackName = buildTrackLabel(audioItem);

								if (trackName.length() == 0) {
									trackName = getString(R.string.listening_to,
											AppInfo.getName(this, mAppNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackName);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					handled = true;
					break;
				}
				case 14:
				case 15: {
					playTrack(position);

					String eventKey = getEventKey(),
							eventValue = getActivityTitleForAnalytics();

					handled = true;
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						// Pause acts only on the row that is the active track of the service's
						// playlist. Autostart is turned off before the pause intent goes to the
						// service.
						boolean isActivePlaylistTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isActivePlaylistTrack) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}

					handled = true;
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						// Stop follows the same active-track check as pause. It then sends the
						// stop action intent to the service class.
						boolean isActivePlaylistTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isActivePlaylistTrack) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}

					handled = true;
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						// Clears the saved resume position. For the active track the player also
						// seeks to 0. For any other track only the cache progress is reset. The
						// list is redrawn so the progress shown on the row updates.
						boolean refresh = false,
								isActivePlaylistTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isActivePlaylistTrack) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}

							refresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						// Live streams and items that cannot be downloaded are skipped. When the
						// cache service is bound, download is called directly, and its last flag
						// is true here and false in case 12, matching the AUTOPLAY extra sent when
						// the service is not bound.
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false,
										true);
							}
							else {
								// The cache service is not bound, so an explicit intent starts it
								// with the uri and AUTOPLAY extras. AudioCacheServiceReceiver
								// later plays the track when the broadcast carries AUTOPLAY.
								Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", true);

								startService(intent);
							}

							String eventKey = getEventKey(),
									eventValue = getActivityTitleForAnalytics();
						}
					}

					handled = true;
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false,
										false);
							}
							else {
								Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}

					handled = true;
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service. Unlike download and delete, there
					// is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					handled = true;
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							// Deleting uses the bound service when it is there, and otherwise a
							// DELETE intent with the uri.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
						}
					}

					handled = true;
					break;
				}
			}
		}

		// Unknown groups and INVALID_POSITION items go to the superclass.
		if (! handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	private void applyTheme(int themeColor) {
		// -1 means no explicit color. The active tint then comes from the toolbar theme's text
		// color, and it keeps its previous value if the theme attribute is missing.
		if (themeColor == -1) {
			int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			activeTint = themeColor;
		}

		// The inactive tint starts equal to the active tint, and the theme helper derives a dimmer
		// version only when there is a toolbar theme. Shuffle and repeat get the inactive tint
		// here until their update methods recolor them to match the mode.
		inactiveTint = activeTint;

		int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
		}

		ImageView image = (ImageView) findViewById(R.id.play);

		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);

		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleLabel = (TextView) findViewById(R.id.track_title);

		if (titleLabel != null) {
			titleLabel.setTextColor(activeTint);
		}

		titleLabel = (TextView) findViewById(R.id.time_current);

		if (titleLabel != null) {
			titleLabel.setTextColor(activeTint);
		}

		image = (ImageView) findViewById(R.id.prev);

		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);

		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);

		if (image != null) {
			image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null) {
			image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		titleLabel = (TextView) findViewById(R.id.time_total);

		if (titleLabel != null) {
			titleLabel.setTextColor(activeTint);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the control bar, wires the buttons, restores dialog and refresh state, and then
		// gets the playlist. A fixed playlist is built at once from resource arrays. An expandable
		// one is requested from the playlist manager unless a load or expansion is already
		// running.
		super.onCreate(savedInstanceState);

		boolean wasShowingTrackInfo = false,
				hadPendingTrackInfoItem = false;

		setToolbarTitle(R.string.Audio24472_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout file
			// instead of taking one from the stub.
			stub.setInflatedId(View.NO_ID);

			// If nothing is inflated, the stub is hidden, and the null checks below leave the
			// missing buttons unwired.
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		indicator = (ImageButton) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the list, so the RecyclerView can skip full layout passes when
		// the adapter reports changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (mAppNameResId == -1) {
			mAppNameResId = AppInfo.getNameResId(this);
		}

		// Restores the dialog fields and flags written in onSaveInstanceState. Keys that are
		// missing read back as null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null) {
				hadPendingTrackInfoItem = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString("StatusText");

			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A restored screen never inherits a pending first-track play.
		pendingRefresh = false;

		// While a load or expansion is still running, for example across a rotation, its result
		// arrives as a broadcast to the receiver registered in onStart, so no new request is sent.
		if (! Audio24472_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio24472_track_types,
					R.array.Audio24472_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// While track info was showing or being fetched, a max age of 0 is passed.
				// Otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms is passed, so a saved playlist up
				// to one day old is accepted.
				boolean keepValid = (wasShowingTrackInfo || hadPendingTrackInfoItem);
				loadPlaylist(keepValid ? 0L : 24L * 60L * 60L * 1000L);
			}
			else {
				// A fixed playlist is built from four parallel resource arrays with the saved
				// modes. refreshList attaches it to the adapter right away.
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.playlistKey = "Audio24472/playlist_238266_62321_24472";

				Playlist.Builder arrayExpander = expander.withResources(this,
						R.array.Audio24472_track_files,
						R.array.Audio24472_track_titles,
						R.array.Audio24472_track_descriptions,
						R.array.Audio24472_track_types);
				arrayExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				arrayExpander.shuffleMode = loadShuffleMode();
				arrayExpander.repeatMode = loadRepeatMode();
				arrayExpander.className = getClass().getName();

				playlist = arrayExpander.build();
				refreshList();
			}
		}
		else {
			// Only on a fresh launch; after a configuration change the value was restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio24472_track_types,
						R.array.Audio24472_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the refresh indicator. If the menu is not built yet,
			// this only sets progressWhenReady.
			if (Audio24472_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colors are applied until onToolbarSwatchReady provides a swatch.
		applyTheme(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the lookup and dropping the service reference keep late callbacks from acting
		// on a dead screen. The posted runnables still check their own fields.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// -1 means no swatch, so the control bar keeps its background. The tints are still
		// reapplied with the theme color.
		if (swatchColor != -1) {
			mToolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(mToolbarColor);
			}
		}

		applyTheme(themeColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the pending type (1, 2 or 3), because requestPermissions receives
		// the type. A grant maps it to the matching sound kind and uses pendingAction as the
		// playlist position. The pending values are cleared after any result, including codes
		// handled by the superclass.
		switch (requestCode) {
			case 1: {
				// If the request was cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingAction, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				// If the request was cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				// If the request was cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingAction, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingAction = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. Permission is
		// checked again instead of reading resultCode. If it is now granted and a request is still
		// pending, the request continues with the storage permission step.
		if (requestCode == 50) {
			if (canWriteSettings() == true) {
				if (pendingType != -1 && pendingAction != -1) {
					requestStoragePermissionAndSet(pendingType,
							pendingAction);
				}
			}
			else {
				pendingType = -1;
				pendingAction = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestWriteSettingsAndSet(int type, int action) {
		// The request is stored before the confirm dialog because the outcome arrives later in
		// onActivityResult. Declining or cancelling clears it.
		pendingType = type;
		pendingAction = action;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write-settings page for this app.
						intent.setData(Uri.parse("package:com.cyrevik.nihayat_alalam"));

						startActivityForResult(intent,
								50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingType = -1;
						pendingAction = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface arg0) {
				pendingType = -1;
				pendingAction = -1;
			}
		});
	}

	private void requestStoragePermissionAndSet(final int type, final int action) {
		// Has three outcomes. If the permission is held, the sound is set now and the pending
		// request cleared. If a rationale is due, a confirm dialog asks first and OK requests the
		// permission. Otherwise the permission is requested directly. The type is the request
		// code, so onRequestPermissionsResult knows which sound to set.
		pendingType = type;
		pendingAction = action;
		
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE,
					rationale = getString(R.string.file_save_permission_request);
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission) == true) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio24472.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingType = -1;
								pendingAction = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingAction = -1;
					}
				};

				showConfirmDialog(rationale,
						clickListener,
						cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { permission },
						type);
			}
		}
		else {
			switch (type) {
				case 1: {
					startSetRingtone(action, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					startSetRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					startSetRingtone(action, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingType = -1;
			pendingAction = -1;
		}
	}

	/*
	 * Ask the ringtone service to set the selected track as a ringtone, notification or alarm sound.
	 */
	private void startSetRingtone(int position, int ringtoneType) {
		// Checks, in order, for mounted external storage, a playlist, a valid item, an item that
		// is not a live stream, and telephony when the sound is a ringtone. Each failure shows a
		// long toast, naming the sound kind where the message takes it. On success, the item,
		// folder and type go to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Each caller here passes one of the three RingtoneManager types. Any other value throws
		// IllegalArgumentException.
		String name;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return name;
	}

	private void showToast(String message) {
      	// Null or empty messages are dropped. The toast is created once with empty text, and after
      	// that only its text changes.
      	if (message != null && message.length() > 0) {
      		if (toast == null) {
            	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
            }
      	
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service while keeping the playing track. When the
		// service's playlist does not match the current local one and comes from another source,
		// the service is left untouched. For the same source, the current index is taken from the
		// service's playlist if it still points at the playing item; otherwise the playing item is
		// looked up in the new list, first by item and then by uri.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.reset();
				boolean sameInstance = servicePlaylist.matches(playlist);

				if (! sameInstance) {
					boolean sameSource = servicePlaylist.isSameAs(newPlaylist);

					if (sameSource) {
						int index = servicePlaylist.getCurrentIndex();

						if (index != -1) {
							// A service index that no longer points at the playing item is
							// dropped, so the lookup by item and uri decides the index instead.
							if (! AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
								index = -1;
							}
						}

						if (index == -1) {
							AudioItem currentItem = audioService.getCurrentItem();

							if (currentItem != null) {
								index = newPlaylist.indexOf(currentItem);

								if (index == -1) {
									index = newPlaylist.indexOf(currentItem.uri);
								}
							}
						}

						// An index of -1 or one outside the new list leaves its current index
						// unchanged.
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					}
					else {
						return;
					}
				}

				// The player state is copied so the new playlist shows the same playing or paused
				// status. If the service had no playlist, the new one is set without any index
				// search.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean cacheFileExists(String uri) {
		// Returns false when the cache service is not bound or the uri is null or empty. Otherwise
		// it checks the file at the path the service maps the uri to.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * LOADED triggers a cache sync. Any other registered action, DOWNLOADED or
		 * ALREADY_IN_CACHE, plays the track only when the broadcast carries AUTOPLAY true and its
		 * uri is found in the current playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.cyrevik.nihayat_alalam.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				runCacheSyncTask();
			}
			else if (intent.getBooleanExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", false) && playlist != null) {
				// "Download and play": the download (or the file already in the cache) is played.
				int position = playlist.indexOf(intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI"));

				if (position != -1) {
					playTrack(position);
				}
			}
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons, and the which argument tells them apart. Back or
		// an outside tap goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The pending item is written only when set, so a missing key reads back as null and no
		// lookup is assumed. The scroll offset is read from the live dialog view because it is not
		// tracked while the user scrolls.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", mStatusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean canWriteSettings() {
		boolean canWrite;

		// Before API 23 (M) there is no runtime write-settings check, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}

		return canWrite;
	}

	private boolean hasTelephony() {
		// A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE counts as
		// no phone.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onClick(View view) {
		// Play hands the local playlist to the service and plays its current index, or 0 without a
		// playlist. Prev and next go to the service when it plays this playlist; otherwise they
		// move only the local selection and redraw the list.
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;

					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("com.cyrevik.nihayat_alalam.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventKey = getEventKey(),
							eventValue = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles against the saved preference, not the playlist field, so it
				// flips correctly even before a playlist exists.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode mode = loadRepeatMode();

				switch (mode) {
					case OFF: {
						mode = Playlist.RepeatMode.ONE_TRACK;

						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						mode = Playlist.RepeatMode.ALL_TRACKS;

						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						mode = Playlist.RepeatMode.OFF;

						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True when the service and the playlist both exist and the service's playlist is from the
		// same source. It does not check whether anything is playing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player status are saved on every pause, so refreshList can scroll
		// back after the screen returns.
		savePosition();
		retainingInstance = false;
	}

	/*
	 * Save the list position and the player status.
	 */
	private void savePosition() {
		// Stores the first fully visible row (0 when there is none), the player state and the
		// current index in this activity's private preferences. refreshList reads listIndex back.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					// save status
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being kept across a configuration change. onPause clears the
		// flag again.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		// Binds the playback service with a START intent, registers the four receivers when they
		// are missing, binds the cache service, and refreshes the seek bar. The receivers are in
		// place before any broadcast the bindings may cause, and onStop undoes each step.
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceStarting) {
			serviceStarting = true;

			Intent intent = new Intent("com.cyrevik.nihayat_alalam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (! cacheServiceBound) {
			// The cache binding is tracked by two flags, so onStop unbinds it even if it has not
			// connected yet.
			cacheServiceStarting = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding it. It
		// then cancels the cache sync, unbinds both services and unregisters the receivers. Cached
		// views are dropped so they are looked up again on return.
		super.onStop();

		if (playlistExpandable && ! Audio24472_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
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

		if (cacheServiceBound || cacheServiceStarting) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarting = false;
		}

		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/*
	 * Update the player controls from the audio service's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service is playing this screen's playlist, so playback
		 * from another source leaves these controls alone. Every handled state change redraws the
		 * list so the rows show the new status.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.cyrevik.nihayat_alalam.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.STATE");
					int playerType = intent.getIntExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);

					// A missing or unknown state name changes nothing.
					AudioService.PlaybackState state;
					// An unknown or missing state name makes this handler return early, before the
					// list is redrawn.
					try {
						state = AudioService.PlaybackState.valueOf(stateName);
					}
					catch (IllegalArgumentException | NullPointerException e) {
						return;
					}

					switch (state) {
						case Preparing: {
							String title;

							if (audioService != null) {
								title = audioService.getNowPlayingText();
								setTrackTitle(title);
							}

							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();

							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();

							break;
						}
						case Stopped: {
							resetSeekBar();

							updatePlayPauseButtons(false);
							stopBlinking();

							// Stopped blanks the title unless it already shows the no-track text.
							if (mStatusText != null && ! mStatusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;
						}
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.cyrevik.nihayat_alalam.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.cyrevik.nihayat_alalam.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				}
				else if ("com.cyrevik.nihayat_alalam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no-track string. While the service is stopped, other
					// text is blanked unless the title already shows no-track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (mStatusText != null &&
								! mStatusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}

					setTrackTitle(text);
				}
				else if ("com.cyrevik.nihayat_alalam.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.cyrevik.nihayat_alalam.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.ERROR_MESSAGE");

					// A null error message leaves the title as it was.
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/*
	 * Receives the ringtone service's results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! "com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cyrevik.nihayat_alalam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/*
	 * Apply the playlists loaded or expanded by the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist with the saved modes,
		 * reconcile it with the service and redraw. LOADED also saves the playlist and refreshes
		 * the playback controls, and EXPANDED ends the refresh indicator. NOT_LOADED falls back to
		 * expanding the playlist from resources.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean pushToService;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// This is decided against the old playlist before it is replaced. The new
					// playlist is pushed only if the service had none or was playing the same
					// source.
					pushToService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				else {
					pushToService = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio24472_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Saving right after a load writes the applied modes and index back through
					// the playlist manager.
					savePlaylist();

					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// A service paused on this playlist restarts the blink, because the new
					// playlist does not bring a state broadcast with it.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean pushToService;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					pushToService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				else {
					pushToService = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio24472_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshItem();
			}
			else if ("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here at the moment.
			}
			else if ("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.STATUS");

				if (error != null) {
					// A name that is not a PlaylistStatus constant is ignored. Only ERROR_EXPANDING
					// is acted on, and it just ends the refresh indication.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(error);
					}
					catch (IllegalArgumentException e) {
						return;
					}

					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshItem();
							break;
						}
					}
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static holder, not the intent, so it has to
		// be set before the service reads it.
		Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.action.SAVE", null, this, Audio24472_PlaylistManager.class);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", "Audio24472_playlist.json");
		Audio24472_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private Playlist.RepeatMode loadRepeatMode() {
		// Set the repeat mode. 
		Playlist.RepeatMode repeatMode = null;
		
		// Reads REPEAT_MODE and defaults to OFF when the key is unset. The fallbacks below apply
		// only when the preferences object is null.
		SharedPreferences settings = getSharedPreferences("com.cyrevik.nihayat_alalam.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		// Reads PLAYLIST_MODE and defaults to SEQUENTIAL when the key is unset. The playlist and
		// service fallbacks apply only without a preferences object.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.cyrevik.nihayat_alalam.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/*
	 * Play the selected track.
	 */
	private void playTrack(int position) {
		// Sets the local current index, then plays only when the adapter has an item at that
		// position and a service reference exists. The service gets this playlist with autostart
		// off, then a play intent carrying TRACK_INDEX.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		
		if (audioItem == null) {
		}
		else if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	
		    intent.putExtra("com.cyrevik.nihayat_alalam.extra.TRACK_INDEX", position);

		    startService(intent);

		    // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
		    // text.
		    titleView = null;
            // If the connection flag has dropped while the reference remains, the service is bound
            // again with the same play intent. Otherwise the seek bar is refreshed at once.
            if (! serviceBound) {
				serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
            	// Force an update using the current position.
				updateSeekBar();
            }
        }
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible when both exist. Pause shows only when
		// isPlaying is true and the service plays this playlist.
		boolean isPlayingCurrentPlaylist = false;

		if (isPlaying && isPlayingCurrentPlaylist()) {
			isPlayingCurrentPlaylist = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current icon and only switches to the active tint. Any other mode
		// resets the icon and uses the inactive tint.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch(mode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS keeps the plain repeat icon, and only
		// the active tint tells it apart from OFF.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch(mode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

					break;
				}
			}
		}
	}

	private void refreshList() {
		// A new playlist is checked against the cache.
		runCacheSyncTask();
		// On the first call, a new adapter is created with this activity as its three listeners.
		// After that the new playlist is swapped into the existing adapter, and the list scrolls
		// to the saved listIndex.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio24472));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				int index = settings.getInt("listIndex", 0);

				// Scroll the list to the saved scroll position.
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending refresh plays track 0 when the service is idle, or when it is paused on
			// another source (&& binds tighter than ||). The flag is then cleared whether or not a
			// track was played.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean sameSource = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isIdle() || audioService.isPaused() && ! sameSource) {
					// Play the first track.
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	private void expandPlaylist() {
		// Builds a playlist with the same key and saved modes as onCreate and places it in the
		// manager's static holder. It then sends EXPAND with the four resource array ids and the
		// save-after flag. The result comes back as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio24472_PlaylistManager.class);

		Playlist.Builder expander = new Playlist.Builder(this);
		expander.playlistKey = "Audio24472/playlist_238266_62321_24472";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();

		Playlist expandedPlaylist = expander.build();

		Audio24472_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio24472_track_files);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio24472_track_titles);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio24472_track_descriptions);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio24472_track_types);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", "Audio24472_playlist.json");
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshItem();
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist.
		Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.action.LOAD", null, this, Audio24472_PlaylistManager.class);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", "Audio24472_playlist.json");
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void showRefreshItem() {
		// If the menu item does not exist yet, the request is kept in progressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	void hideRefreshItem() {
		// The flag is cleared even without a menu item, so a later menu build does not show a
		// stale indicator.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's recorded status decides what happens. After an
		// expansion the playlist is expanded again. After a save, a copy up to one day old is
		// reloaded.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio24472_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	/*
	 * Enable and update the seek position slider and indicator. 
	 */
	private void updateSeekBar() {
		// Always finds the seek bar again. It is enabled only when the service plays this
		// playlist. Its maximum is the duration, the time texts are set with -1 shown as 0:00, the
		// one-second updater starts while playing, and a new change listener is attached each
		// call.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					String title = null;

					if (titleView == null) {
						title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist. The updater's
						// setProgress calls arrive with fromUser false and are ignored here.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 builds the track info dialog around a newly inflated view, kept in trackInfoView
		// for onPrepareDialog and onSaveInstanceState. Id 3 builds the indeterminate spinner,
		// whose cancel stops the lookup.
		final Dialog createdDialog;

		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						});

				createdDialog = b.create();
				break;
			}
			case 3: {
				ProgressDialog d = new ProgressDialog(this);

				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling does nothing further when no task is stored, for example
						// after the lookup has finished.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				createdDialog = d;
				break;
			}
			default: {
				createdDialog = super.onCreateDialog(id);
				break;
			}
		}

		return createdDialog;
	}

	/*
	 * Check the current shuffle and repeat modes in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the saved modes. The radio state is rebuilt from
		// preferences on every preparation, so it cannot drift from the indicator buttons.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();

				int resId = R.id.shuffle_mode_on;

				switch (mode) {
					case SEQUENTIAL: {
						resId = R.id.shuffle_mode_off;
						break;
					}
					case SHUFFLE: {
						resId = R.id.shuffle_mode_on;
						break;
					}
				}

				MenuItem shuffleItem = shuffleModeMenu.findItem(resId);

				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();

				int resId = R.id.repeat_mode_off;

				switch (mode) {
					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}
					case OFF: {
						resId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem repeatItem = repeatModeMenu.findItem(resId);

				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Perform action when any item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Share prefers the service's now-playing text, skipping the no-track string, plus its uri
		// when the item allows it. Without a service track, it labels the local current item.
		// Empty text falls back to the app name.
		switch (item.getItemId()) {
			case R.id.share: {
				String trackName = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to,
								title);
					}

					AudioItem playingItem = audioService.getCurrentItem();

					if (playingItem != null && playingItem.showUrl()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}

						trackName += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackName = buildTrackLabel(playlist.getCurrentItem());
				}

				if (trackName.length() == 0) {
					trackName = getString(R.string.listening_to,
							AppInfo.getName(this, mAppNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);

				startActivity(shareIntent);

				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) { 
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the expanded playlist arrives.
				savePosition();
				expandPlaylist();

				String eventKey = getEventKey(),
						eventValue = getActivityTitleForAnalytics();

				handled = true;
				break; 	    	
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						null);
				// handled stays false for the shuffle entries, so super.onOptionsItemSelected is
				// also called for them.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat entries count as handled only when a playlist exists. Without one they
				// fall through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF,
							null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							null);
					handled = true;
				}

				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		
		if (! handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/*
	 * Brings the cache entries of the playlist in line with the files on disk and the player's state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by runCacheSyncTask before execute. The background pass reads the activity's
		 * playlist and both services through it.
		 */
		Audio24472 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean verifyFiles = CachePreferences.isAutoRemoveEnabled(),
						resumeQueued = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside the current playlist, a placeholder item is compared instead of the
					// service's item. The isCurrentPlaylist checks below keep those rows out of
					// the current-item branches.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded && ! (verifyFiles && activity.cacheFileExists(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}

								CacheItem.Status state = cacheItem.status;

								if (resumeQueued && state == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (! isCurrentPlaylist || ! isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current item's mark follows the live service: STREAMING or
							// PLAYING while it plays, PAUSED while paused. A stopped service
							// leaves the mark as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service only the downloaded marks are checked. Status
					// marks stay as they are.
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded && ! (verifyFiles && activity.cacheFileExists(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (! isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
