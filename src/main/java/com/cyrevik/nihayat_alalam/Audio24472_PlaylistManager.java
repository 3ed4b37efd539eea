/*
 * Loads, expands and saves a playlist on this IntentService's worker thread, reporting progress as
 * a status kept in SharedPreferences and results as broadcasts. onHandleIntent picks the job by
 * action: load reads a file through a PlaylistFileStore after an age check, expand builds a new
 * playlist from four resource string arrays through a PlaylistExpander, and save writes the
 * current playlist. The loaded or expanded playlist goes into a static field that other code reads
 * and replaces through the static accessors. Cancel is handled in onStartCommand on the main
 * thread, which flags the active file handler or expander so the worker's checks see it. The
 * static status queries read the stored value, so callers need no service instance.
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

public class Audio24472_PlaylistManager extends IntentService {
	/**
	 * Volatile because these fields are written on the worker thread in onHandleIntent and read or
	 * changed on the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistFileStore fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with any code using the
	 * accessors below; expand and save both start from it.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored string is turned
	 * back into the enum, so it must be a PlaylistStatus name as written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here because intents are handled one at a time; queued behind the
		// running job, it would only arrive after that job finished. The intent is still passed to
		// super below, and its branch in onHandleIntent does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so a write is not marked cancelled halfway; other
		// running or pending file work and any expansion are cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(fileHandler != null)) {
			if (fileHandler.isRunning() || fileHandler.isPending()) {
				fileHandler.state = Playlist.PlaylistFileStore.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less turns off the age check in loadPlaylist.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked after loadPlaylist returns and wins over any result
					// it produced, so a cancelled load never replaces the current playlist.
					if (cancelled || ((fileHandler != null) && (fileHandler.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else 	if (playlist != null) {
						if (playlist != null) {
							Intent note = new Intent();
							note.setAction(BROADCAST_PLAYLIST_LOADED);
							note.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist = playlist;
							note.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(note);
						}
					} else {
						// EXTRA_STATUS carries the reason loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent note = new Intent();
						note.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						note.addCategory(Intent.CATEGORY_DEFAULT);
						note.putExtra(EXTRA_STATUS, status.name());
						note.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(note);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four resource ids are needed; 0 is not a valid resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean doSave = false;
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING instead of writing.
					if (!"".equals(filename)) {
						doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources rsrc = getResources();
						if (rsrc != null) {
							// Stored in the field before use so onStartCommand or onDestroy can
							// cancel it while addTracks runs. The new playlist keeps the source's
							// id, name, base path and suffixes.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descriptions = rsrc.getStringArray(descsResId);
								String[] trackTypes = rsrc.getStringArray(trackTypesResId);
								expander.basePath = playlist.basePath;
								expander.fileSuffix = playlist.fileSuffix;
								expander.titleSuffix = playlist.titleSuffix;
								expander.typeSuffix = playlist.typeSuffix;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own cancel flag is read after build returns, since a cancel
					// can land while tracks are added.
					if ((expander != null) &&
							(expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null) {
								Intent note = new Intent();
								note.setAction(BROADCAST_PLAYLIST_EXPANDED);
								note.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								note.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								sendBroadcast(note);
							}
							// Saving follows the expanded broadcast, so status moves EXPANDED,
							// then SAVING, then SAVED or ERROR_SAVING.
							if (doSave) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds; if nothing is loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file opens cleanly and passes the age check; otherwise
	 * returns null with the reason left in the status. The new handler is stored in the field so a
	 * cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistFileStore();
		if (fileHandler != null) {
			try {
				// Taken before open, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				fileHandler.open(this, filename);
				// open can report a cancel or error without throwing; the status is then left at
				// LOADING and null is returned.
				if (fileHandler.isCancelled() || fileHandler.hasError()) {
					// do nothing
				} else {
					// Example with the default one-day limit: maxAgeMS is 86,400,000; a file
					// modified two hours ago gives age 7,200,000 and is read. A negative age,
					// meaning a modification time after now, counts as stale.
					long age = (now - fileHandler.lastModified);
					if ((maxAgeMS > 0) && ((age < 0) || (age > maxAgeMS))) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileHandler.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts an
	 * error when the playlist or filename is missing or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistFileStore(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent note = new Intent();
					note.setAction(BROADCAST_PLAYLIST_SAVED);
					note.addCategory(Intent.CATEGORY_DEFAULT);
					note.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(note);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value; the field copy feeds the status extra in broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failing status first to make EXTRA_STATUS say
	 * why.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent note = new Intent();
		note.setAction(BROADCAST_ERROR);
		note.addCategory(Intent.CATEGORY_DEFAULT);
		note.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			note.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			note.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(note);
	}

	/**
	 * Name of the preferences file shared by readStatus and setStatus.
	 */
	private static final String PREFS_NAME = "com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	public static final String ACTION_LOAD = "com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.nihayat_alalam.Audio24472.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILENAME = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MS = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.cyrevik.nihayat_alalam.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * IntentService uses this string to name its worker thread.
	 */
	public Audio24472_PlaylistManager() {
		super("Audio24472_PlaylistManager");
	}
}
