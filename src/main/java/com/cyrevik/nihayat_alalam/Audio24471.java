/*
 * Shows one audio playlist with play, pause, seek, previous/next, shuffle and repeat controls.
 * Playback runs through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says it is
 * expandable, loaded or expanded by Audio24471_PlaylistManager, which hands results back through
 * its static current-playlist slot and a broadcast. onStart binds both services and registers four
 * broadcast receivers, and onStop undoes each step, so service and receiver callbacks only reach
 * the screen between those two calls. Shuffle and repeat modes live in a named preferences file
 * and are copied onto both the activity's and the service's playlist.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's
 * track-selection and context-menu callback, so row taps and long presses land in onTrackSelected
 * and onTrackContextMenu below.
 */
public class Audio24471 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sAutoPlayEnabled = true;

	// ==========================================================================
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cyrevik.nihayat_alalam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// ==========================================================================
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies results from Audio24471_PlaylistManager: a loaded or expanded playlist replaces
		 * the current one, a missing saved playlist starts an expansion, and an expansion error
		 * only stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isPlaying ends false when there is no service or the service holds a different
				// non-null playlist. It stays true when the service holds this playlist or none at
				// all, and in that case the new playlist is pushed to the service again below.
				boolean isPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					isPlaying = false;
				}

				// The persisted modes are read before the field is replaced, so the newly loaded
				// playlist takes the user's saved shuffle and repeat settings instead of the ones
				// it was stored with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes its result through a static slot instead of the intent; a
				// null here means nothing was produced and the broadcast changes nothing.
				Playlist newPlaylist = Audio24471_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before the view refresh so the new playlist already carries the
					// service's current index and player state when the adapter redraws.
					updateServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the load path saves here; the expand path sends SAVE_AFTER_EXPANDING
					// with its request instead.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// A paused track gets the same blinking current-time text that the Paused
					// state broadcast turns on.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved playlist could be used, the list is rebuilt from its sources,
				// which also starts the refresh animation.
				expandPlaylist();
			} else if ("com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same replacement steps as the load path, except that the playlist is not saved
				// here and the refresh animation is stopped afterwards, even when no playlist came
				// back.
				boolean isPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					isPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio24471_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stopped unconditionally so the spinner ends after every expansion broadcast,
				// whether or not a playlist arrived.
				stopRefreshAnimation();
			} else if (!"com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this point; PLAYLIST_SAVED is registered but
				// matches no branch and is ignored.
				final String stringStatus = intent
						.getStringExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					// The STATUS extra names a PlaylistStatus constant; any other string, like a
					// missing extra, is ignored.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(stringStatus);
					} catch (IllegalArgumentException e) {
						return;
					}

					// Of the status values, only ERROR_EXPANDING has an effect: it ends the
					// refresh animation started by expandPlaylist.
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

	// ==========================================================================
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * LOADED means the cache index is ready, so the rows' cache status is recomputed.
		 * DOWNLOADED and ALREADY_IN_CACHE play the track only when the request carried AUTOPLAY,
		 * which the download-and-play menu entry sets.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.cyrevik.nihayat_alalam.AudioCache.broadcast.LOADED".equals(action)) {
				runCacheStatusTask();
			} else if (intent.getBooleanExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", false) && playlist != null) {
				// "Download and play": the download (or the file already in the cache) is played.
				int index = playlist.indexOf(intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI"));
				if (index != -1) {
					playTrack(index);
				}
			}
		}
	}

	// ==========================================================================
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast from the player is dropped unless the service's playlist is this
		 * activity's playlist, so playback of another playlist never moves this seek bar or title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.cyrevik.nihayat_alalam.broadcast.STATE_CHANGED".equals(action)) {
					final String stringPlayerState = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.STATE");
					intent.getIntExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);

					// A missing or unknown STATE extra changes nothing.
					AudioService.PlaybackState playerState;
					try {
						// valueOf throws IllegalArgumentException for an unknown name and
						// NullPointerException for a missing extra; both end the handler without
						// touching the UI.
						playerState = AudioService.PlaybackState.valueOf(stringPlayerState);
					} catch (IllegalArgumentException | NullPointerException e) {
						return;
					}
					// Each state sets which of play or pause is visible and whether the
					// current-time text blinks. Only Paused starts blinking; every other handled
					// state stops it and leaves the text visible.
					switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true); // Show the pause button

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false); // Show the play button

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stop clears the title, but a title already showing the no_track text
						// is left so it keeps saying there is nothing to play.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true); // Show the pause button

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false); // Show the play button

						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					default:
						break;
					}

					// The rows are redrawn after any state change so the adapter can show the
					// current track's new state.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cyrevik.nihayat_alalam.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra is applied in the same units as the seek bar's max, which
					// updateSeekBar takes from getDuration; a missing extra reads as 0.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.cyrevik.nihayat_alalam.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.cyrevik.nihayat_alalam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows no_track. A non-empty text is blanked while
					// the service is stopped, unless the title already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}

					setTrackTitle(text);
				} else if (!"com.cyrevik.nihayat_alalam.broadcast.TRACK_CHANGED".equals(action)
						&& "com.cyrevik.nihayat_alalam.broadcast.ERROR".equals(action)) {
					// Only the ERROR action reaches here; TRACK_CHANGED is registered but handled
					// by no branch. A null message keeps the current title.
					String errorMessage = intent.getStringExtra("com.cyrevik.nihayat_alalam.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// ==========================================================================
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, as runCacheStatusTask does; doInBackground reads the
		 * playlist and both services through it.
		 */
		Audio24471 activity;

		// ---------------------------------------------------------------------
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changedList = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoRemoveDownloads = CachePreferences.isAutoRemoveEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// With the player bound, the loop also queues auto-downloads and syncs playing,
				// streaming and paused statuses; without it only the downloaded flags are checked.
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist a placeholder item stands in for the
					// current item, and samePlaylist being false already keeps every row from
					// being treated as current below.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						// Checked before each row so a cancel from runCacheStatusTask or onStop
						// ends the scan between rows rather than after the whole list.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// If the file is reportedly downloaded but it
								// doesn't exist on the file system, then
								// set the flag to false.
								if (cacheItem.downloaded) {
									// The downloaded flag survives only when auto-remove is
									// enabled and the file exists. With auto-remove off the flag
									// is cleared whether or not the file is there; with it on, a
									// missing file clears it.
									boolean delete = !(autoRemoveDownloads && activity.cachedFileExists(uri));

									if (delete) {
										activity.audioCacheService.setDownloaded(uri, false);
										changedList = true;
									}
								}

								CacheItem.Status status = cacheItem.status;

								// Download items that are still queued.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									// Assets and live streams are skipped, so a queued live-stream
									// entry stays queued.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else {
									// A row left as PLAYING or STREAMING from earlier playback is
									// set to STOPPED, unless it is the service's current item in
									// this same playlist.
									if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
										if (!samePlaylist || !isCurrentItem) {
											activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
											changedList = true;
										}
									}
								}
							}

							// Update the current item based on the audio
							// service's status.
							if (samePlaylist && isCurrentItem) {
								// The service's state overrides the cache entry for the current
								// row; a stopped service leaves that row's status as it was.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changedList = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changedList = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changedList = true;
								}
							}
						}
					}
				} else {
					// With no player service, only the downloaded flags are checked, using the
					// same rule as above.
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// If the file is reportedly downloaded but it
								// doesn't exist on the file system, then
								// set the flag to false.
								if (cacheItem.downloaded) {
									boolean delete = !(autoRemoveDownloads && activity.cachedFileExists(uri));

									if (delete) {
										activity.audioCacheService.setDownloaded(uri, false);
										changedList = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}

			// The result reaches onPostExecute on the main thread, where the adapter is notified.
			return new Boolean(changedList);
		}

		// ---------------------------------------------------------------------
		@Override
		protected final void onCancelled() {

		}

		// ---------------------------------------------------------------------
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task never notifies, so a replaced scan cannot redraw the list after a
			// newer one has started.
			if (!isCancelled()) {
				if (result) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Shared by every instance of this activity; isParentReachable delegates to it with the
	 * "material" key.
	 */
	private static AndromoActivity.NavigationChecker themeChecker = new AndromoActivity.NavigationChecker();

	// Activity fields
	private String statusText;

	private boolean retainingInstance;
	private Playlist playlist;

	private CacheManager cacheState;

	/**
	 * Bound is set by onServiceConnected. Binding is set just before bindService, so onStart does
	 * not bind twice while a connection is pending, and onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by onServiceConnected and nulled in onDestroy; handlers check it and skip service calls
	 * while it is null.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef, which is read again on each
			// connection.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A track that is already paused when the screen reconnects gets the blinking
			// current-time text straight away.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// If the service already holds the same playlist, the activity adopts the service's
			// instance so both share one current index and order. If the service has no playlist
			// or an empty one, it is given this activity's playlist.
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSameAs(oldPlaylist)) {
						playlist = oldPlaylist;

						// Tell the service to move to the beginning of the
						// playlist.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(oldPlaylist);
						}
					}
				} else {
					// Autostart is turned off so handing over the playlist does not begin playback
					// by itself.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				if (refreshOnResume) {
					playTrack(0);
					refreshOnResume = false;
				}
			}

			// The indicators are redrawn from the stored modes after each connection.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// ---------------------------------------------------------------------
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Each receiver is created and registered in onStart only while null, and is unregistered and
	 * nulled in onStop, so no receiver is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Same bound/binding pattern as the player connection, for the cache service.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;

			// Points the cache service at this playlist's own index file before the rows are
			// checked against it.
			audioCacheService.switchCache("Audio24471_cache.dat");
			runCacheStatusTask();
		}

		// ---------------------------------------------------------------------
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Cleared with the binding; audioCacheService itself keeps its last reference.
			cacheBound = false;
			cacheState = null;
		}
	};
	/**
	 * At most one scan is tracked: runCacheStatusTask cancels it before starting a replacement,
	 * and onStop cancels it.
	 */
	private CacheStatusTask cacheStatusTask;

	// Views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private int toolbarColor;
	/**
	 * Starting tints, used until applyThemeColors replaces them with theme-derived colours in
	 * onCreate.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the options menu, and so refreshMenuItem,
	 * exists; onCreateOptionsMenu starts the animation when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh action is kept; it is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;

	private View trackInfoView;
	/**
	 * Track-info dialog state; the text fields and scroll offset are saved in onSaveInstanceState
	 * so the dialog can be rebuilt after a configuration change.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched, set while the progress dialog is up. A restored
	 * non-null value makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Compared with a live stream's uri by isDifferentFromLast to decide whether stream info is
	 * fetched again; saved and restored with the instance state.
	 */
	volatile String lastHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;

	private int displayRotation = -1;

	// Flag indicators
	private boolean refreshOnResume;
	/**
	 * True when the track arrays describe a playlist that the playlist manager must expand; it
	 * decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// Pending ringtone request and menu options
	private int pendingRingtoneType = -1;
	/**
	 * -1 in both fields means no ringtone request is pending. Both are set together and reset
	 * together once the request finishes, is refused or is cancelled.
	 */
	private int pendingTrackPosition = -1;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionShown = true;

	private PlayerType streamType = PlayerType.STREAM;

	// Misc
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time text between visible and invisible; blinkTask is started on
	 * Paused and stopped on the other playback states.
	 */
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity, so posted runnables run on the main thread's looper; task
	 * callbacks use it to reach the UI.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * One reused toast, so a new message replaces the text of the existing toast.
	 */
	private Toast toast = null;

	/**
	 * -1 until onCreate stores the app-name resource, which the share fallbacks use.
	 */
	int appNameResId = -1;

	// =========================================================================
	// =========================================================================
	@Override
	public void onClick(View v) {
		// Routes the control buttons by view id. Each playback command is an intent started on the
		// service's own class with the action the service supplies.
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over first so the play command below acts on this
					// screen's list rather than one left from another screen.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio24471.this,
							audioService.getClass());

					// Playback resumes from the playlist's current index, or 0 without a playlist.
					int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.cyrevik.nihayat_alalam.extra.TRACK_INDEX", startIndex);
					intent.putExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);
					startService(intent);

					String category = getEventKey();
					String activityTitle = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio24471.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio24471.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With this playlist in the service, the service moves to the track. Otherwise
				// only the local current index moves and the rows are redrawn; no playback is
				// started.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio24471.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio24471.this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, reading the current one from preferences.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
				// for the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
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
				default:
					break;
				}
			}
		}
	}

	// =========================================================================

	@Override
	public final void onTrackSelected(int index) {
		// Negative indices are ignored.
		if (index >= 0) {

			playTrack(index);

			String category = getEventKey();
			String activityTitle = getActivityTitleForAnalytics();
		}
	}

	// =========================================================================

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int index) {
		// Builds the long-press menu for one row. Each entry's group id names the action and its
		// item id carries the row index, which onContextItemSelected reads back.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry appears only on a device with a phone radio; setAsSound also
				// refuses ringtones without one.
				if (ringtoneMenuEnabled && hasPhoneRadio()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}

				// The cache and player entries are offered where onContextItemSelected can act on
				// them.
				boolean downloaded = false;
				// Cache entries apply only to downloadable items while the cache service is bound:
				// cancel during a download, otherwise the two download entries until the file is
				// downloaded.
				if (item != null && audioCacheService != null && item.isDownloadable()) {
					downloaded = audioCacheService.isDownloaded(item.uri);
					if (audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					} else if (!downloaded) {
						menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, index, 0, R.string.audio_context_menu_download);
					}
					// A stored progress above 0 offers the clear-position entry.
					if (audioCacheService.getItem(item.uri).progress > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_clear_position);
					}
				}
				// current is true only when the row is the service's current track in this same
				// playlist. Play is offered unless that track is playing, pause only while it
				// plays, and stop while the service has a track.
				boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
				if (!current || !audioService.isPlaying()) {
					// A downloaded file gets group 14 and the play-download label; groups 14 and
					// 15 play the same way.
					menu.add(downloaded ? 14 : 15, index, 0,
							downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
				}
				if (current && audioService.isPlaying()) {
					menu.add(16, index, 0, R.string.audio_context_menu_pause);
				}
				if (current && audioService.hasTrack()) {
					menu.add(17, index, 0, R.string.audio_context_menu_stop);
				}
				if (downloaded) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	// =========================================================================

	@SuppressWarnings("unused")
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the row index set in onTrackContextMenu and the group id selects the
		// action; every handled group returns true.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1: // Ringtone
			{
				if (ringtoneMenuEnabled) {
					// Ringtone, notification and alarm need WRITE_SETTINGS first. Without it the
					// system settings screen is offered, and the request resumes in
					// onActivityResult.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			}
			case 2: // Notification
			{
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;
			}
			case 3: // Alarm
			{
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;
			}
			case 4: // Share
			{
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audio = playlist.getItem(index);
						if (audio != null) {
							String shareText = getListeningText(audio);
							// Falls back to the app-name text when the track gives no listening
							// text.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getName(this, appNameResId));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			}
			case 6: // Track info
			{
				if (playlist != null) {
					AudioItem audio = playlist.getItem(index);
					if (audio != null) {
						boolean isLive = audio.type.isLiveStream();
						pendingTrackInfoItem = audio;
						// Dialog 3 is the progress dialog; onPrepareDialog starts fetching info
						// for pendingTrackInfoItem.
						showDialog(3);
					}
				}
				return true;
			}
			case 11: // Download and play
			{
				if (playlist != null) {
					AudioItem audio = playlist.getItem(index);
					if (audio != null) {
						// If the item is an asset or a live stream, it
						// can't be downloaded.
						if (audio.isDownloadable()) {
							boolean isLive = audio.type.isLiveStream();
							if (!isLive) {
								// Without a bound cache service, the same request is sent as an
								// intent; AUTOPLAY makes AudioCacheServiceReceiver play the track
								// when the DOWNLOADED or ALREADY_IN_CACHE broadcast arrives.
								if (audioCacheService != null) {
									audioCacheService.download(audio.uri, false, true);
								} else {
									Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", audio.uri);
									intent.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", true);
									startService(intent);
								}

								String category = getEventKey();
								String activityTitle = getActivityTitleForAnalytics();
							}
						}
					}
				}
				return true;
			}
			case 12: // Download
			{
				if (playlist != null) {
					AudioItem audio = playlist.getItem(index);
					if (audio != null) {
						// If the item is an asset or a live stream, it
						// can't be downloaded.
						if (audio.isDownloadable()) {
							boolean isLive = audio.type.isLiveStream();
							if (!isLive) {
								if (audioCacheService != null) {
									audioCacheService.download(audio.uri, false, false);
								} else {
									Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", audio.uri);
									intent.putExtra("com.cyrevik.nihayat_alalam.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				return true;
			}
			case 13: // Cancel download
			{
				// Cancel needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audio = playlist.getItem(index);
					if (audio != null) {
						audioCacheService.cancelDownload(audio.uri);
					}
				}
				return true;
			}
			case 14: // Play
			{
				playTrack(index);

				String category = getEventKey();
				String activityTitle = getActivityTitleForAnalytics();
				return true;
			}
			case 15: // Play
			{
				playTrack(index);

				String category = getEventKey();
				String activityTitle = getActivityTitleForAnalytics();
				return true;
			}
			case 16: // Pause
			{
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					// Pause acts only when the chosen row is the service's current track in this
					// playlist.
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						// Tell the service to move to the beginning of the
						// playlist.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, Audio24471.this,
								audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			case 17: // Stop
			{
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (samePlaylist && playlist.isCurrentIndex(index)) {
						// Tell the service to move to the beginning of the
						// playlist.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, Audio24471.this,
								audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}
			case 18: // Clear download progress
			{
				// The whole action needs the player service bound. For the current track, playback
				// also seeks back to 0 as well as clearing the stored progress; for any other row
				// only the cache entry is reset, which needs the cache service.
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					// Track whether the item is changed at all.
					boolean changed = false;
					if (samePlaylist && playlist.isCurrentIndex(index)) {
						// Tell the service to move to the beginning of the
						// playlist.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}

						changed = true;
					} else {
						// If the audioCacheService is not null, then set
						// the progress to 0 only.
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);

							changed = true;
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: // Delete download
			{
				if (playlist != null) {
					AudioItem audio = playlist.getItem(index);
					if (audio != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audio.uri);
						} else {
							Intent intent = new Intent("com.cyrevik.nihayat_alalam.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cyrevik.nihayat_alalam.extra.FROM_URI", audio.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				break;
			}
		}

		return super.onContextItemSelected(item);
	}

	// =========================================================================
	// =========================================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 comes from the WRITE_SETTINGS screen opened by
		// requestWriteSettingsPermission.
		switch (requestCode) {
		case 50: {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
					// With settings access granted, the pending request goes on to the
					// storage-permission step; if access was refused, the pending request is
					// dropped.
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackPosition);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
			break;
		}
		default:
			break;
		}
		// Every result is still passed to the superclass.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// =========================================================================

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// =========================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores dialog and title state, then either asks the
		// playlist manager for the playlist or builds it at once; the services are bound later, in
		// onStart.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio24471_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it.
			viewStub.setInflatedId(View.NO_ID);
			View stubView = viewStub.inflate();
			if (stubView == null) {
				viewStub.setVisibility(View.GONE);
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

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Set up the playlist view
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView is used without a null check, so the layout must provide R.id.recycler.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 marks "no name chosen yet"; it is replaced with the app's label once.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}

		// If savedInstanceState is not null, then the activity is being
		// re-initialized.
		boolean isActivityReinitializing = false;
		// Restores the track-info dialog state and the flags saved by onSaveInstanceState; a
		// pending item means a track-info fetch was interrupted.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				isActivityReinitializing = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnResume = false;

		// While the manager is already loading, its broadcast will deliver the playlist, so no new
		// request is made.
		if (!Audio24471_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio24471_track_types, R.array.Audio24471_track_files);
			// An expandable playlist always gets the refresh action and is loaded from the saved
			// file, with one day passed as the maximum age on a fresh start.
			if (playlistExpandable) {
				needRefreshAction = true;

				if (!showingTrackInfo && !isActivityReinitializing) {
					// A restored dialog or a pending track-info request passes 0 instead.
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				} else {
					loadPlaylist(0L);
				}
			} else {
				// A fixed playlist is built at once from the four resource arrays, so no manager
				// broadcast is needed and the list is shown right away.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.playlistKey = "Audio24471/playlist_238266_62321_24471";

				builder = builder.withResources(this, R.array.Audio24471_track_files, R.array.Audio24471_track_titles,
						R.array.Audio24471_track_descriptions, R.array.Audio24471_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// On a fresh start, check whether the playlist is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio24471_track_types, R.array.Audio24471_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running in the manager gets its refresh animation back.
			if (Audio24471_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Set up the theme
		applyThemeColors(-1);
	}

	// =========================================================================

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the fetched track info, and dialog 3 is the indeterminate progress shown
		// while fetching; onPrepareDialog fills each one every time it is shown.
		Dialog dialog = null;
		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);

			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					// Both OK and cancel clear the flag, so the state saved with the instance no
					// longer says the dialog is showing.
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running fetch, forgets the item
					// and removes the dialog; nothing happens when no task is running.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	// =========================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is placed in the toolbar with its icon, or removed entirely.
		if (shareActionShown) {
			MenuItem item = menu.findItem(R.id.share);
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

		// Keeps a handle on the refresh item for the animation and starts an animation requested
		// before the menu existed. Without a refresh action, the item is removed and the handle
		// cleared.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// =========================================================================

	@Override
	protected void onDestroy() {
		// Cancels a running track-info fetch and drops the service reference; the binding itself
		// was already released in onStop.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	// =========================================================================

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// handled tells the method whether to skip passing the item to the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String shareText = "";

			// The share text comes from the service's track when there is one, then the playlist's
			// current item, and finally the app name.
			boolean hasTrack = audioService != null && audioService.hasTrack();
			if (hasTrack) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else {
				// Without a track in the service, the playlist's current item is described
				// instead, if one is selected.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getListeningText(playlist.getCurrentItem());
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
			}

			Intent listenIntent = new Intent(android.content.Intent.ACTION_SEND);
			listenIntent.setType("text/plain");
			listenIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(listenIntent);
			handled = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio24471.this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved before the expansion replaces the list, so
			// refreshPlaylistView can scroll back to it.
			savePlaylistState();
			expandPlaylist();

			String category = getEventKey();
			String activityTitle = getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			// The shuffle entries leave handled false, so the superclass also receives them.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat entries need a playlist; without one they fall through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// =========================================================================

	@Override
	protected void onPause() {
		// Saves the list position and playlist state whenever the screen is paused.
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	// =========================================================================

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields; each optional section hides its heading,
		// divider and text when its field is empty.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = null;
					View headingView, lineView, scrollView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title shows the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll offset is applied in a posted runnable, after the text
							// has been laid out, so a restored dialog returns to where it was.
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView finalScrollView = (ScrollView) scrollView;

								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										finalScrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch. Live streams query stream info, assets read metadata
			// through a file descriptor, and other items go to ArtworkTask; each path ends in
			// showTrackInfoDialog or a posted failure.
			AudioItem pending = pendingTrackInfoItem;
			if (pending != null) {
				boolean isLive = pending.type.isLiveStream();
				if (isLive) {
					// A stream whose uri equals lastHtml skips the fetch and shows the dialog with
					// an empty track.
					if (isDifferentFromLast(pending.uri)) {
						pendingTrackInfoItem = pending;
						LoaderCallbacks showTrackInfoCallbacks = new LoaderCallbacks() {
							@Override
							public final void onLoadFinished(LoadedTrack track) {
								showTrackInfoDialog(pending, track);
							}

							@Override
							public final void onLoadError() {
								uiHandler.post(new Audio24471_TrackInfoFailure(Audio24471.this));
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio24471_StreamInfoListener(this, pending),
								showTrackInfoCallbacks);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(pending.uri);
					} else {
						showTrackInfoDialog(pending, LoadedTrack.empty());
					}
				} else {
					pendingTrackInfoItem = pending;

					final AudioItem item = pending;

					LoaderCallbacks callbacks = new LoaderCallbacks() {
						@Override
						public final void onLoadFinished(LoadedTrack track) {
							showTrackInfoDialog(item, track);
						}

						@Override
						public final void onLoadError() {
							uiHandler.post(new Audio24471_TrackInfoFailure(Audio24471.this));
						}
					};

					// Assets are read through a file descriptor.
					if (pending.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(new Audio24471_FileInfoCallback(this, item), callbacks);
						trackInfoTask = assetTask;

						try {
							String uri = pending.uri;
							// Assets inside a folder are opened by a folder-relative path: folder
							// "music" and uri "a.mp3" open "music/a.mp3". A null or empty folder
							// keeps the uri as it is.
							String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								uri = assetFolder + "/" + uri;
							}

							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// If the asset cannot be opened, the dialog is still shown with the item's
							// title and description, so the progress dialog is never left open.
							if (uiHandler != null) {
								uiHandler.post(new Audio24471_ItemInfoFallback(this, item));
							}
						}
					} else {
						ArtworkTask artworkTask = new ArtworkTask(new Audio24471_FileInfoCallback(this, item), callbacks);
						trackInfoTask = artworkTask;
						artworkTask.execute(pending.uri);
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed; posting the removal lets
				// onPrepareDialog finish first.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	// =========================================================================

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu items that match the stored modes each time the
		// menu opens.
		android.view.MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = null;

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = null;

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// =========================================================================

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission, and
		// each maps to its RingtoneManager type.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The user granted the permission.
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The user granted the permission.
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The user granted the permission.
				setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared after any result, granted or not, including codes handled
		// by the superclass.
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}

	// =========================================================================

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: an expanded status starts a new expansion, and a saved
		// status reloads the saved file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio24471_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	// =========================================================================

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// =========================================================================

	@Override
	protected void onResume() {
		super.onResume();
	}

	// =========================================================================

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// =========================================================================

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is pending; its presence on restore is what marks
		// onCreate as reinitializing.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it shows; otherwise no offset is
		// written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	// =========================================================================

	@Override
	protected void onStart() {
		// Binds the player and cache services and registers the four receivers; onStop reverses
		// each step.
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// If the audio service is not bound, then bind to it.
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so a second onStart during the pending connection does not
			// bind again.
			serviceBinding = true;

			Intent intent = new Intent("com.cyrevik.nihayat_alalam.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.cyrevik.nihayat_alalam.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Player broadcasts: state, now-playing text, position, track change and errors.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceReceiverFilter = new IntentFilter(
					"com.cyrevik.nihayat_alalam.broadcast.STATE_CHANGED");
			audioServiceReceiverFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceReceiverFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.POSITION_CHANGED");
			audioServiceReceiverFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.TRACK_CHANGED");
			audioServiceReceiverFilter.addAction("com.cyrevik.nihayat_alalam.broadcast.ERROR");
			audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneReceiverFilter = new IntentFilter(
					"com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_SET");
			ringtoneReceiverFilter.addAction("com.cyrevik.nihayat_alalam.SetRingtoneService.ERROR");
			ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneReceiverFilter);
			}
		}

		if (!cacheBound) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Cache broadcasts: index loaded, download finished and already cached.
		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheServiceReceiverFilter = new IntentFilter(
					"com.cyrevik.nihayat_alalam.AudioCache.broadcast.LOADED");
			audioCacheServiceReceiverFilter.addAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceReceiverFilter.addAction("com.cyrevik.nihayat_alalam.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, audioCacheServiceReceiverFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerReceiverFilter = new IntentFilter(
					"com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverFilter
					.addAction("com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverFilter
					.addAction("com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverFilter
					.addAction("com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverFilter
					.addAction("com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.broadcast.ERROR");
			playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
			}
		}

		// Refreshes the seek bar from whatever service reference is held; onServiceConnected calls
		// it again once the binding completes.
		updateSeekBar();
	}

	// =========================================================================

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio24471_PlaylistManager.isSaving(Audio24471.this)) {
				savePlaylist();
			}
		}

		// Cancelling the scan makes its onPostExecute skip the redraw.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// A bind that is still waiting for onServiceConnected, or whose service disconnected, is
		// released as well.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		// Both views are looked up again when they are next needed.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	// =========================================================================

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch colour; the text tint is applied either way.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	// =========================================================================

	@Override
	protected void onUserLeaveHint() {
	}

	// =========================================================================
	// =========================================================================

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio24471_activity_title);
	}

	// =========================================================================

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// =========================================================================

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// =========================================================================

	@Override
	public String[] getParentClassNamesArray() {
		// Returns the class names listed in R.array.activity_000_classes for the superclass.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// =========================================================================

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// =========================================================================

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared themeChecker with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	// =========================================================================

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// =========================================================================

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// =========================================================================
	// =========================================================================

	private static String getEventKey() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	// =========================================================================

	private boolean cachedFileExists(String uri) {
		// True only with the cache service bound, a non-empty uri, and a file at the cache path
		// the service gives for that uri.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// =========================================================================

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service is not playing this playlist, the bar is disabled and its listener
			// is left unchanged.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's range is the track duration, so progress values are positions in
					// the same units.
					seekBar.setMax(audioService.getDuration());

					// The title is set only when the view field was cleared, as onStop and
					// playTrack do, so a title already on screen is not overwritten here.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// -1 means the service has no position or duration yet; the matching text then
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater loop, which stops itself when
						// playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every call. Only user drags seek the
				// service, and only while it holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The play and pause buttons follow the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// =========================================================================

	private String getListeningText(AudioItem item) {
		// Builds the share text: the title with artist, album and year in parentheses, then the
		// uri when the item shows it. An item without a title gives its uri. For title "Song",
		// artist "Ann" and year "1999" with no album, the text is "Song (Ann, 1999)".
		String text = "";
		String artist = "";
		String album = "";
		String year = "";

		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;

		if (item != null) {
			String title = null;

			title = item.title;
			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;

				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}

					title += ")";
				}

				if (item.showUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Every path wraps the text in the listening_to format, even when the text is empty.
		return getString(R.string.listening_to, text);
	}

	// =========================================================================

	private void setRingtoneWithPermission(int ringtoneType, int trackPosition) {
		// Stores the request so the permission callbacks can finish it; the ringtone type doubles
		// as the permission request code, which onRequestPermissionsResult maps back.
		pendingRingtoneType = ringtoneType;
		pendingTrackPosition = trackPosition;

		final String requestedPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionResult = ContextCompat.checkSelfPermission(this, requestedPermission);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, the rationale is shown first. OK requests the permission,
			// and any other button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestedPermission)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio24471.this,
											new String[] { requestedPermission }, pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackPosition = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio24471.this, new String[] { requestedPermission },
						ringtoneType);
			}
		} else {
			// With storage permission already held, the sound is set at once and the pending
			// request is cleared.
			switch (ringtoneType) {
			case 1:
				setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackPosition = -1;
		}
	}

	// =========================================================================

	private void setAsSound(int index, int type) {
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type
		// and nothing is sent.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();

			return; // *****
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}

			if (audioItem != null) {
				// Live streams cannot be set as a sound.
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else {
					// Ringtone (type 1) is refused when hasPhoneRadio is false, that is, when the
					// device reports no phone radio. Notification and alarm sounds are still
					// allowed there.
					if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return; // *****
					}

					// SetRingtoneService does the work; its result broadcasts go to
					// SetRingtoneReceiver while the screen is started.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.cyrevik.nihayat_alalam.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// =========================================================================

	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from the resource arrays and save it as
		// Audio24471_playlist.json. A skeleton playlist with the current modes goes into the
		// manager's static slot before the service starts. The PLAYLIST_EXPANDED broadcast, or an
		// ERROR broadcast with status ERROR_EXPANDING, ends the refresh animation started here.
		Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio24471_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistKey = "Audio24471/playlist_238266_62321_24471";

		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio24471_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio24471_track_files);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio24471_track_titles);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio24471_track_descriptions);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio24471_track_types);

		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", "Audio24471_playlist.json");
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	// =========================================================================

	private void loadPlaylist(long maxPlaylistAge) {
		// Asks the manager for the saved playlist file with the given maximum age. It answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
		Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.action.LOAD", null, this,
				Audio24471_PlaylistManager.class);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", "Audio24471_playlist.json");
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	// =========================================================================

	private void refreshPlaylistView() {
		// A new playlist is checked against the cache.
		runCacheStatusTask();
		// The adapter is created once and is later given each new playlist.
		if (playlistView != null) {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio24471);
				playlistView.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls to the first row saved by savePlaylistState in the activity's own
			// preferences, or to row 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int defaultIndex = 0;
				int firstIndex = prefs.getInt("listIndex", defaultIndex);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstIndex);
				}
			}

			// After a refresh requested on resume, playback starts at row 0 when the service is
			// idle or paused on another playlist, and the request is then cleared.
			if (refreshOnResume && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isIdle() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}

				refreshOnResume = false;
			}
		}
	}

	// =========================================================================

	private void setTrackTitle(String title) {
		// Stored even when no title view is found, for onSaveInstanceState.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// =========================================================================

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// =========================================================================

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// =========================================================================

	private void playTrack(int startIndex) {
		// Selects the row, then starts playback only if the adapter has an item there and the
		// service is connected.
		if (playlist != null) {
			playlist.setCurrentIndex(startIndex);
		}

		AudioItem startStation = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
		if (playlistAdapter != null) {
			startStation = (AudioItem) playlistAdapter.getItem(startIndex);
		}
		if (startStation != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				// Autostart off leaves starting to the play intent below.
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.cyrevik.nihayat_alalam.extra.TRACK_INDEX", startIndex);
				startService(intent);

				// Clearing the view makes updateSeekBar set the new title.
				trackTitleView = null;
				// Binds with the play intent when no connection exists.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// =========================================================================

	private void updateServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service while keeping its place: the index of the
		// service's current item is carried over, found by item or else by uri. A service playlist
		// unrelated to both the current and the new playlist is left in place.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.reset();

				// When the old playlist matches this one, the index lookup is skipped and only the
				// player state is copied.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = oldPlaylist.getCurrentIndex();
					// The old index is trusted only while it still points at the service's current
					// item. If the service plays row 3 and the loaded list has that item at row 5,
					// the new playlist's current index becomes 5.
					if (index == -1 || !AudioItem.sameItem(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one beyond the new list, leaves the new playlist's own
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied so savePlaylistState records what the service is
				// doing.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// =========================================================================

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Applies the mode to the service and the playlist, redraws the indicator and stores the
		// mode under REPEAT_MODE. commit writes synchronously, so getRepeatMode sees the new value
		// right away.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.cyrevik.nihayat_alalam.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String prefKey = "REPEAT_MODE";
				editor.putString(prefKey, mode.name());
				editor.commit();
			}
		}

		// A null or empty text, as the options menu passes, shows no toast.
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	// =========================================================================

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		// Choosing shuffle reorders this playlist. The service's playlist is reshuffled only if
		// its order differs, so when both are the same instance it is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE in the same file that getShuffleMode reads.
		SharedPreferences prefs = getSharedPreferences("com.cyrevik.nihayat_alalam.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String prefKey = "PLAYLIST_MODE";
				editor.putString(prefKey, mode.name());
				editor.commit();
			}
		}

		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	// =========================================================================

	private boolean hasPhoneRadio() {
		// A device without telephony reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
		// having a radio.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return true;
	}

	// =========================================================================

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds this same playlist, whatever the playback state.
		boolean samePlaylist = false;
		if (audioService != null) {
			samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		}
		return samePlaylist;
	}

	// =========================================================================

	private void applyThemeColors(int textColor) {
		// -1 takes the active tint from the toolbar theme's text colour. The inactive tint is
		// derived from it by ThemeUtils.getInactiveColor and is used for the shuffle and repeat
		// indicators.
		if (textColor == -1) {
			int theme = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeTint = textColor;
		}

		inactiveTint = activeTint;
		int theme = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeTint);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeTint);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeTint);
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

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeTint);
		}
	}

	// =========================================================================

	private void updatePlayPauseButtons(final boolean playing) {
		// Of the play and pause buttons, pause shows only while the service plays this playlist,
		// and play shows otherwise.
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// =========================================================================

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Sequential uses the inactive tint and shuffle the active tint; shuffle keeps the current
		// drawable.
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// =========================================================================

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Off uses the inactive tint, one-track switches to the repeat-one drawable, and
		// all-tracks uses the repeat drawable in the active tint.
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// =========================================================================

	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself one second later while the service plays; when playback stops, the
		// loop ends until updateSeekBar starts it again.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// =========================================================================

	private void startRefreshAnimation() {
		// Before the menu item exists, the request is remembered and onCreateOptionsMenu starts
		// the animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// =========================================================================

	void stopRefreshAnimation() {
		// Also cancels a remembered request so a later menu build does not start the animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// =========================================================================

	private void savePlaylist() {
		// The playlist goes through the manager's static slot, set before the service starts so
		// the SAVE request finds it there.
		Intent intent = new Intent("com.cyrevik.nihayat_alalam.Audio24471.PlaylistManager.action.SAVE", null, this,
				Audio24471_PlaylistManager.class);
		intent.putExtra("com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME", "Audio24471_playlist.json");

		Audio24471_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// =========================================================================

	private void savePlaylistState() {
		// Saves the first fully visible row (0 when none is), plus the playlist's player state and
		// current index, in the activity's own preferences.
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// =========================================================================

	private Playlist.RepeatMode getRepeatMode() {
		// Reads REPEAT_MODE from the shared modes file, with OFF as the default; the fallbacks to
		// the playlist and the service apply only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.cyrevik.nihayat_alalam.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatPrefsText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatPrefsText);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	// =========================================================================

	private Playlist.ShuffleMode getShuffleMode() {
		// Same as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.cyrevik.nihayat_alalam.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String shufflePrefsText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shufflePrefsText);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	// =========================================================================

	private void showPermissionRationale(String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and decides by its which argument; cancelListener
		// covers a back press or a tap outside.
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// =========================================================================

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	// =========================================================================

	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// Opens the system screen for granting WRITE_SETTINGS to this package; its result arrives
		// in onActivityResult as request 50.
		pendingRingtoneType = ringtoneType;
		pendingTrackPosition = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.cyrevik.nihayat_alalam"));
							startActivityForResult(settingsIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
					}
				});
	}

	// =========================================================================

	void showTrackInfoDialog(AudioItem item, LoadedTrack track) {
		// Clears the fetch state at once, then builds the dialog text in a runnable posted to
		// uiHandler.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			final AudioItem finalItem = item;
			final LoadedTrack finalTrack = track;

			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String newLine = System.getProperty("line.separator");

					// A reference comparison with LoadedTrack.empty(); only a real stream result
					// gets the song title and listener lines.
					if (finalTrack != null && finalTrack != LoadedTrack.empty()) {
						// The stream's song title goes two lines below the item title.
						if (finalTrack.getSongTitle().length() > 0) {
							trackInfoTitle = finalItem.title + newLine + newLine + finalTrack.getSongTitle();
						} else {
							trackInfoTitle = finalItem.title;
						}

						// A nonzero status shows online; 0 shows offline.
						trackInfoShoutcast = (finalTrack.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + newLine
								+ getString(R.string.metadata_current_listeners,
										finalTrack.currentListeners, finalTrack.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, finalTrack.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, finalTrack.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate,
										finalTrack.bitrate);
					} else {
						trackInfoTitle = finalItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared on every show, so those sections are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLast(finalItem.uri);
				}
			});
		}
	}

	// =========================================================================

	private void runCacheStatusTask() {
		// A new task is needed each time because an AsyncTask runs only once; the previous scan is
		// cancelled so only the latest result redraws.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}

	// =========================================================================

	private boolean isDifferentFromLast(String uri) {
		// A null uri counts as not different.
		boolean different = false;
		if (uri != null) {
			if (!uri.equals(lastHtml)) {
				different = true;
			}
		}
		return different;
	}

	// =========================================================================

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}
}
