/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so the static query helpers can read progress
 * from any component without a reference to the service. A successful load or expand puts the
 * result in the static loadedPlaylist before broadcasting, and a save writes that same static
 * playlist, so callers load or expand before saving. Cancel requests are handled in onStartCommand
 * instead of the queue, and they flag the file or expander that is in use.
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

public class Audioplayer_1582430439_d1eca0a43c_PlaylistManager extends IntentService {
    /**
     * Request actions that onHandleIntent handles; CANCEL is acted on in onStartCommand instead,
     * so it does not wait behind queued work.
     */
    static final String ACTION_LOAD = "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; the error and not-loaded
     * broadcasts carry EXTRA_STATUS holding the current status name.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.galberia.yeyochily.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.galberia.yeyochily.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.galberia.yeyochily.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.galberia.yeyochily.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.galberia.yeyochily.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galberia.yeyochily.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is used only when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets 0, which turns the age check off.
     */
    static final long MAX_INITIAL_PLAYLIST_AGE_MILLISECS = 86400000L;
    static final String STATUS_KEY = "STATUS";

    /**
     * Shared by every instance and by static callers; in this class it is written only through
     * setLoadedPlaylist, which broadcastPlaylist calls before sending.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile     playlistFile;
    private volatile         Playlist.PlaylistExpander playlistExpander;
    private          LocalBroadcastManager                broadcastManager;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast report
     * its name.
     */
    private volatile         PlaylistStatus     status     = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and not cleared again in this instance; onHandleIntent checks it
     * after a load and before an expand.
     */
    private volatile         boolean            cancelled;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the value persisted by storeStatus and falls back to UNKNOWN when nothing is stored
     * yet, so it works while the service is not running.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains(STATUS_KEY)) {
            s = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getActionPrefix() {
        return "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.";
    }

    /**
     * Example: a stored EXPANDING makes this and isSavingOrExpanding both return true, while a
     * stored SAVED makes both false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 disables the staleness test in loadPlaylist, so any readable file is accepted
     * whatever its modification time.
     */
    static Intent createLoadIntent(Context c, String f) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1582430439_d1eca0a43c_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, f);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    public Audioplayer_1582430439_d1eca0a43c_PlaylistManager() {
        super("Audioplayer_1582430439_d1eca0a43c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Because savePlaylist sets SAVING before writing, a save in progress is left to finish,
        // while a load in progress is marked cancelled.
        if((this.status != PlaylistStatus.SAVING) &&
                (this.playlistFile != null) &&
                (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // An expander that has started or is still running is told to stop before the service goes
        // away.
        if((this.playlistExpander != null) &&
                (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // IntentService hands intents to onHandleIntent one at a time on a worker thread, so
        // cancel is acted on here, on the main thread, where it can reach the job already running.
        if(i != null) {
            String action = i.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if(this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if(this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super, which queues it; onHandleIntent then
                // ignores it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(i, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            final String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = i.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day limit.
                final long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_INITIAL_PLAYLIST_AGE_MILLISECS);
                // An empty or missing name fails before any file object is created.
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked only after the load returns, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read and already passed to
                // AudioService.
                if(this.cancelled ||
                        ((this.playlistFile != null) && this.playlistFile.isCancelled()) ||
                        ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if(playlist != null) {
                    this.broadcastPlaylist(playlist, filename,
                            ACTION_BROADCAST_PLAYLIST_LOADED);
                } else {
                    // Reached when loadPlaylist returns null, with a status such as STALE,
                    // NOT_FOUND or ERROR_LOADING; the status extra tells receivers which.
                    final Intent msg = new Intent();
                    msg.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, this.status.name());
                    msg.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from the last load or expand; with none, it
                // fails at once and the error carries no id.
                final Playlist toExpand = loadedPlaylist;
                if (toExpand == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = toExpand.id;
                final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the extra asks for it and the filename is not empty; a
                // null filename still passes this test and later ends in ERROR_SAVING inside
                // savePlaylist.
                final boolean shouldSave = (!"".equals(filename) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist newPlaylist = null;

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, toExpand.id);
                    return;
                } else {
                    final Resources res = this.getResources();
                    if(res != null) {
                        // The expander takes the id and name here and the other metadata below,
                        // then builds a new playlist from four resource string arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);

                        if(this.playlistExpander != null) {
                            final String[] fileNames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypeNames = res.getStringArray(typesResId);
                            this.playlistExpander.description = toExpand.description;
                            this.playlistExpander.version = toExpand.version;
                            this.playlistExpander.category = toExpand.category;
                            this.playlistExpander.modified = toExpand.modified;
                            newPlaylist = this.playlistExpander.expand(fileNames, titles, descriptions, trackTypeNames).build();
                        }
                    }
                }
                // A cancelled expander wins over a playlist that was still built.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // The callback is given the expanded playlist, which broadcastPlaylist also
                    // stores as the loaded one.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // The filename is null, so the expanded broadcast carries only the playlist
                    // id.
                    this.broadcastPlaylist(newPlaylist, null, ACTION_BROADCAST_PLAYLIST_EXPANDED);

                    // The save runs after the expanded broadcast, so receivers see EXPANDED before
                    // SAVED or the save error.
                    if(shouldSave) {
                        this.savePlaylist(newPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever sits in the static slot; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                final String filename = i.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }

    /**
     * Classifies the load: FileNotFoundException gives NOT_FOUND, other IOExceptions or a failed
     * file give ERROR_LOADING, an old file gives STALE, and only a fresh file is turned into a
     * Playlist. It returns null unless the file is fresh.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if(this.playlistFile != null) {
            try {
                // The time is taken before loading, so a slow read does not count against the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long difference = now - playlistFile.lastModified;
                    // Example: now 1,000,000, lastModified 900,000 and a max age of 50,000 give a
                    // difference of 100,000, which is over the limit, so the status is STALE. A
                    // negative difference means a future modification time and is also treated as
                    // stale.
                    if((maxAgeMillisecs > 0) &&
                            ((difference < 0) || (difference > maxAgeMillisecs))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistFile.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reports SAVED with a saved broadcast. It reports ERROR_SAVING with an error broadcast when
     * the playlist is null, the filename is null or empty, or save throws IOException.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        boolean success = false;

        if((toSave != null) && (filename != null) && (!"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(toSave);
            if(this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(success) {
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Sets the field and persists the same value, so readStatus elsewhere matches what the next
     * broadcast reports.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        this.storeStatus(STATUS_KEY, s);
    }

    private void storeStatus(String key, PlaylistStatus s) {
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();

            if(e != null) {
                e.putString(key, s.name());
                // commit writes synchronously, so the stored status is in place before the caller
                // goes on to broadcast.
                e.commit();
            }
        }
    }

    private void broadcastPlaylist(Playlist p, String filename, String broadcastAction) {
        if(p != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(broadcastAction);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before sending, so a receiver calling getLoadedPlaylist gets this playlist.
            setLoadedPlaylist(p);

            if(filename != null) {
                broadcast.putExtra(EXTRA_FILENAME, filename);
            }
            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Either extra may be absent: load and save errors pass a filename, expand errors pass a
     * playlist id, and an expand with nothing loaded passes neither.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, this.status.name());

        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
