/*
 * Runs playlist loading, expansion and saving as queued background work, reports each outcome
 * through local broadcasts and records its progress as a status string in private shared
 * preferences. onHandleIntent dispatches on the intent action. LOAD reads a file through
 * Playlist.PlaylistFile and stores the result in the static loadedPlaylist. EXPAND and SAVE both
 * read that static playlist, so a successful LOAD must come first. CANCEL is acted on in
 * onStartCommand, which sets the volatile cancelled flag and marks the current file and expander
 * cancelled while the worker thread checks them. Static helpers such as isLoading read the stored
 * status back from any context.
 */
package com.galberia.yeyochily;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582430449_3bfe623d98_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, which getPackagePrefix exposes; the
	 * extras use their own separate prefix.
	 */
	private static final String PACKAGE_PREFIX = "com.galberia.yeyochily.Audioplayer_1582430449_3bfe623d98.PlaylistManager.";
	/**
	 * Name of the preferences file holding the single STATUS_PARAM entry; putStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFERENCES_NAME = "com.galberia.yeyochily.Audioplayer_1582430449_3bfe623d98.PlaylistManager";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galberia.yeyochily.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.galberia.yeyochily.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.galberia.yeyochily.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.galberia.yeyochily.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galberia.yeyochily.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int; it is the maximum age LOAD uses when
	 * the intent carries no age extra.
	 */
	private static final int MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
	private static final String STATUS_PARAM = "STATUS";
	/**
	 * Static, so it outlives a single intent and service instance; LOAD and EXPAND replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;


	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its modification time.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1582430449_3bfe623d98_PlaylistManager.ACTION_LOAD, null,
				context, Audioplayer_1582430449_3bfe623d98_PlaylistManager.class);
		intent.putExtra(Audioplayer_1582430449_3bfe623d98_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1582430449_3bfe623d98_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1582430449_3bfe623d98_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1582430449_3bfe623d98_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale, and the
	 * status set here tells those cases apart. It also returns null with status still LOADING when
	 * the playlist file ends up cancelled without throwing; a failure without throwing is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: maxAge 86,400,000 and a file modified two days earlier gives an age
					// of 172,800,000, which is over the limit, so the status becomes STALE and
					// null is returned.
					long age = now - playlistFile.lastModified;
					// A positive maximum age rejects files that are too old or dated in the future
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it and
					// broadcasts.
					AudioService.onPlaylistLoaded(result);
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			} catch (FileNotFoundException e) {
				 errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return result;
	}


	/**
	 * Returns UNKNOWN when nothing is stored. valueOf would throw on a string that is not a
	 * constant name, which holds here because putStatus only stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Audioplayer_1582430449_3bfe623d98_PlaylistManager.PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audioplayer_1582430449_3bfe623d98_PlaylistManager.STATUS_PARAM)) {
				result = PlaylistStatus.valueOf(
						prefs.getString(Audioplayer_1582430449_3bfe623d98_PlaylistManager.STATUS_PARAM,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * An empty or null filename or playlist ends as ERROR_SAVING with an error broadcast;
	 * otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING if the write throws
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored value in step; commit writes synchronously, so readStatus
	 * sees the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(Audioplayer_1582430449_3bfe623d98_PlaylistManager.STATUS_PARAM, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1582430449_3bfe623d98_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1582430449_3bfe623d98_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				Audioplayer_1582430449_3bfe623d98_PlaylistManager.PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1582430449_3bfe623d98_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is current, so each caller sets the error status
		// before calling this.
		intent.putExtra(Audioplayer_1582430449_3bfe623d98_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audioplayer_1582430449_3bfe623d98_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audioplayer_1582430449_3bfe623d98_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * The three checks below read the stored status; EXPANDING counts as both loading and saving.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A playlist being saved is left alone; only a load still in progress is marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null && playlistFile.isLoading()) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is missing; createLoadIntent always supplies 0
			// instead.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Any of the three cancellation signals turns the outcome into CANCELLED_LOADING, even
			// when a playlist was read, and that playlist is then not stored.
			if (!cancelled && !(playlistFile != null && playlistFile.isCancelled()) &&
					!(expander != null && expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								Audioplayer_1582430449_3bfe623d98_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers that
						// call getLoadedPlaylist find it.
						Audioplayer_1582430449_3bfe623d98_PlaylistManager.setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(Audioplayer_1582430449_3bfe623d98_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audioplayer_1582430449_3bfe623d98_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null result sends NOT_LOADED with the status left by loadPlaylist, such as
					// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							Audioplayer_1582430449_3bfe623d98_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audioplayer_1582430449_3bfe623d98_PlaylistManager.EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(Audioplayer_1582430449_3bfe623d98_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}	else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Audioplayer_1582430449_3bfe623d98_PlaylistManager.getLoadedPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist;
			String playlistId = playlist.id;
			// The four resource ids default to 0, so callers must supply all of them for the
			// getStringArray calls below to find arrays.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving; a null filename still passes this test, and
			// savePlaylist then ends with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				newPlaylist = null;
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the source's id and name, and the fields copied below
					// carry its other metadata into the built playlist.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.version = playlist.version;
						expander.category = playlist.category;
						expander.modified = playlist.modified;
						newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
					} else {
						newPlaylist = null;
					}
				} else {
					newPlaylist = null;
				}
			} else {
				newPlaylist = null;
			}
			// Cancellation is checked before the result, so a playlist built by a cancelled
			// expander is dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before it replaces the loaded one.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(newPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saving ends with SAVED or ERROR_SAVING as the status, replacing EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever getLoadedPlaylist holds; if that is null, savePlaylist records
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audioplayer_1582430449_3bfe623d98_PlaylistManager.getLoadedPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would only reach the intent after the queued work ahead of it. The intent
		// is still passed to super, which queues it, and onHandleIntent then does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
