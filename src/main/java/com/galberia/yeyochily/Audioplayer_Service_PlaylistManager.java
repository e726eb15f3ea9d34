/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one Intent at a time,
 * and reports each outcome as a local broadcast. Every step writes its progress into private
 * SharedPreferences under the key "STATUS", so the static helpers such as getStatus can read it
 * from any context without a running instance. The current playlist lives in a static field: LOAD
 * or setLoadedPlaylist fills it, and EXPAND and SAVE read it, so one of those two must come first.
 * CANCEL is handled in onStartCommand on the main thread, which sets flags that the worker checks
 * between steps.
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

public class Audioplayer_Service_PlaylistManager extends IntentService
{
	/**
	 * Same preferences file in saveStatus and getStatus, so a status written by the service is
	 * what outside callers read.
	 */
	private static final String PLAYLISTMANAGER_PREF_NAME = "com.galberia.yeyochily.Audioplayer_1582430445_83838702d7.PlaylistManager";
	private static final String ACTION_PREFIX = "com.galberia.yeyochily.Audioplayer_1582430445_83838702d7.PlaylistManager.action.";
	/**
	 * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	private static final String BROADCAST_PREFIX = "com.galberia.yeyochily.Audioplayer_1582430445_83838702d7.PlaylistManager.broadcast.";
	
	/*
	 * Actions that can be received in an Intent when starting the service.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	/**
	 * Acted on in onStartCommand before queuing; once it reaches onHandleIntent it does nothing.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/*
	 * Extra values that can be sent with an Intent when starting the service.
	 */
	private static final String EXTRA_FILENAME = "com.galberia.yeyochily.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; if absent, LOAD uses one day, and 0 or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galberia.yeyochily.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.galberia.yeyochily.PlaylistManager.extra.STATUS";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galberia.yeyochily.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.galberia.yeyochily.PlaylistManager.extra.PLAYLIST_ID";
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory mirror of the persisted status; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and callers can reach it through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Audioplayer_Service_PlaylistManager()
	{
		super("Audioplayer_1582430445_83838702d7_PlaylistManager");
	}
	
	/**
	 * Ends before "action." and "broadcast.", so it prefixes both kinds of string.
	 */
	public static String getActionPrefix()
	{
		return "com.galberia.yeyochily.Audioplayer_1582430445_83838702d7.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from an activity
	 * while no service exists.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	/**
	 * The key is always "STATUS" from setStatus; commit writes before returning, so a getStatus
	 * call right afterwards sees the new value.
	 */
	private void saveStatus(String prefName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when nothing has been saved yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Taken here because onCreate runs before any onHandleIntent, and every broadcast method
		// relies on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * Builds a LOAD Intent whose maximum age is 0, so the playlist's
	 * age is not checked.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // prevent time check
		
		return intent;
	}
	
	/**
	 * Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns the playlist only when
	 * FRESH; a cancelled open returns null without changing status, a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
		{
			try
			{
				// Taken before load() so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				// A FileNotFoundException from here leads to NOT_FOUND and any other IOException
				// to ERROR_LOADING.
				playlistFile.load(this, filename);
				
				if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					return playlist;
				
				// see if playlist is fresh; if not, don't bother to get the actual 
				// data
				long age = now - playlistFile.lastModified;
				
				// Example: with a one-day limit of 86400000 and a file modified two hours earlier,
				// age is 7200000 and the playlist is FRESH; a lastModified in the future makes age
				// negative and STALE unless the limit is 0 or less.
				if (maxAgeMsecs <= 0 || (age >= 0 && age <= maxAgeMsecs)) // passed age test?
				{
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Keeps the field and the preferences in step, so in-process broadcasts and outside getStatus
	 * calls agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
				
		broadcaster.sendBroadcast(broadcast);	
	}
	
	/**
	 * Sends the current status, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
				
		broadcaster.sendBroadcast(broadcast);	
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or a null or empty filename ends in ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		if (playlistFile == null)
		{
			return;
		}
		else
		{
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// PLAYLIST_SAVED is sent only after save returns without an exception.
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	@Override
	public void onDestroy()
	{
		/*
		 * Unless a save is running, stop any file access that is
		 * still in progress.
		 */
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		// The expander is cancelled even while a save is running.
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{				
		// IntentService delivers queued Intents here one at a time on its worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
				
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// newLoadIntent passes 0, so the one-day default applies only to Intents built
				// elsewhere.
				final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
	
				// Any one of three cancel sources counts: the CANCEL flag, the file state, or an
				// expander left from an earlier EXPAND in this instance; then CANCELLED_LOADING is
				// reported even if the file loaded in full.
				if (! cancelled && ! (playlistFile != null && playlistFile.isCancelled()) && ! (playlistExpander != null && playlistExpander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);						
							// Stored before sending, so a receiver calling getLoadedPlaylist sees
							// this playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);	
						}
					
						return;
					}
					else
					{
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra says which
						// one.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);	
						broadcaster.sendBroadcast(broadcast);
						
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expands the playlist held in loadedPlaylist and fails with ERROR_EXPANDING when
				// there is none.
				setStatus(PlaylistStatus.EXPANDING);
				int filesResourceId, namesResourceId, descriptionsResourceId, typesResourceId;
				Playlist playlist = loadedPlaylist;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				String playlistId = playlist.id;
				
				boolean savePlaylist = false;
				// Each id defaults to 0 when absent; all four must name string-array resources, as
				// getStringArray throws Resources.NotFoundException otherwise.
				filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				namesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this test, because "".equals(null) is false; savePlaylist
				// then rejects it with ERROR_SAVING.
				if (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true)
					savePlaylist = true;
				
				Playlist expanded = null;
				
				// Checked before the resources are read, so a CANCEL received during an earlier
				// Intent skips the work.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					
					return;
				}
				else
				{
					Resources res = getResources();
					
					if (res != null)
					{
						// get the separate pieces of data from the resource xml files and store them in arrays, and add them to an Expander
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (playlistExpander != null)
						{
							String files[] = res.getStringArray(filesResourceId);
							String names[] = res.getStringArray(namesResourceId);
							String descriptions[] = res.getStringArray(descriptionsResourceId);
							String types[] = res.getStringArray(typesResourceId);
							
							// copy the playlist's details to the Expander
							playlistExpander.description = playlist.description;
							playlistExpander.version = playlist.version;
							playlistExpander.category = playlist.category;
							playlistExpander.modified = playlist.modified;
							// The four arrays are passed in the same order they were read, and
							// build yields a new Playlist carrying the copied details.
							expanded = playlistExpander.expand(files, names, descriptions, types).build();
						}
					}
				}
				
				// A cancel that arrives while expand runs is caught here, after it returns, and
				// overrides the result.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;					
				}
	
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist, as loadedPlaylist and the broadcast use it.
					AudioService.onPlaylistExpanded(expanded);	
					
					if (expanded != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);						
						// Replaces the stored playlist, so a later SAVE writes the expanded
						// version.
						loadedPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					// The save runs after the broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (savePlaylist == true)
						savePlaylist(expanded, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}	
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever loadedPlaylist holds; null leads to ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
				return;
			}
				
			else if (ACTION_CANCEL.equals(action))
			{		
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		/*
		 * An Intent with ACTION_CANCEL stops any loading, saving or
		 * expanding in progress and stops the service.
		 */
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread while the worker may be mid-task, so it marks the shared
				// objects that the worker polls.
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
			
				// stopSelf leads to onDestroy, which repeats the cancellation for any file access
				// or expansion still running.
				stopSelf();
			}
		}
		
		/*
		 * Let IntentService queue the Intent as usual.
		 */
		return super.onStartCommand(intent, flags, startId);
	}
}
