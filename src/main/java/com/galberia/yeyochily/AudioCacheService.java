/*
 * Keeps the active AudioCacheMap of audio entries, keyed by source URI, and drives helper services
 * that download files and save, load, merge and update cache files, reporting each step through
 * in-process broadcasts. Clients call the AudioCacheApi methods through the binder or send action
 * intents to onStartCommand. requestDownload starts FileDownloader, and four inner receivers turn
 * the helpers' result broadcasts back into item states, AudioCache broadcasts and further work. A
 * static registry holds maps by cache file name, and activeDownloads with pendingUrls keeps one
 * shared foreground notification up until the counted downloads end. Comparing lastChangeTime with
 * lastSaveTime decides whether a save is due, while savingFilename and loadingFilename drop repeat
 * requests for a file whose save or load is still running.
 */
package com.galberia.yeyochily;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a bound service, for the AudioCacheApi calls, and as a started service, for action
 * intents. All state below belongs to one instance, except the static registry of maps by file
 * name, which outlives any instance.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    public AudioCacheService() {
    }

    /**
     * Exposes within the package the 1024-entry capacity that this service passes to every
     * AudioCacheMap it creates.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    private static final int DEFAULT_CAPACITY = 1024;

    // Map of filename to Cache instances
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Name of the cache file behind the active map; empty means no file has been chosen yet, which
     * setCurrentFile treats as a cue to merge rather than save. Each download is tagged with this
     * name, so the downloader receiver can tell whether a result belongs to the active map.
     */
    private String   currentFilename = "";
    /**
     * A file name to load once the running save ends; the saver receiver loads it after any save
     * result, and loadCache clears it when that same name is loaded.
     */
    private String   queuedFilename = "";
    /**
     * Number of downloads shown in the foreground notification: raised by
     * startForegroundNotification, lowered by the receivers when a counted download ends, and
     * clamped at zero. Reaching zero saves any changes and leaves the foreground.
     */
    private int                activeDownloads;
    /**
     * Created lazily by addPending and set back to null once emptied, so null and empty both mean
     * nothing is pending; isPending accepts either.
     */
    private Set<String> pendingUrls = null; // Urls still downloading
    /**
     * savingTime is stamped when a save starts; lastSaveTime takes that value only when the saver
     * reports SAVED for the same file name.
     */
    private long             lastSaveTime, savingTime;
    /**
     * Stamped on every item status change and after each applied load or merge; a save is due
     * while it is later than lastSaveTime.
     */
    private long             lastChangeTime;
    /**
     * Names of the save and the load in progress, empty when idle. A request for the same name is
     * dropped while it runs, and only results for these names are acted on by the saver and loader
     * receivers.
     */
    private String           savingFilename, loadingFilename;
    private NotificationManager notificationManager;
    /**
     * One builder shared by every download notification; created on first use by
     * getNotificationBuilder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver       downloaderReceiver;
    private AudioCacheSaverReceiver      saverReceiver;
    private AudioCacheLoaderReceiver     loaderReceiver;
    private AudioCacheUpdaterReceiver    updaterReceiver;
    /**
     * Sends and receives in-process broadcasts only. It is set in onCreate, so every broadcast
     * method and the receivers depend on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional caller callback; cacheListener forwards each status change to it after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener listener;

    // Registers the map kept under the given filename, or removes it when the map is null.
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        // A null or empty name is ignored, so nothing is ever registered under an empty key; the
        // concurrent map is created on the first registration.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under the name; switchCache and mergeAndDelete rely on that null to detect a
     * missing map.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Turns the map's delete results into broadcasts: DELETED with the key and path on success, or
     * ERROR naming the key with a formatted message that includes the path.
     */
    private AudioCacheMap.DeletionListener cacheCallback = new AudioCacheMap.DeletionListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. It starts as a fresh map, so calls made before onCreate find one;
     * switchCache and mergeAndDelete replace it, and onDestroy sets it to null, after which the
     * query methods return their fallback values.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheCallback);

    /**
     * Attached to whichever map is active. Each status change stamps lastChangeTime, so the next
     * saveIfChanged will save, then sends STATUS_CHANGE carrying the state's enum name as STATUS
     * and the key as FILE.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.galberia.yeyochily.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galberia.yeyochily.extra.STATUS", status.name());
            intent.putExtra("com.galberia.yeyochily.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                // Inform the caller of the status change
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Records in the private preferences file AudioCacheService that a cache file could not be
     * loaded for merging; requestLoad reads the same notfound_ key and skips such files. apply
     * updates the in-memory preferences at once and writes to disk in the background. An empty
     * name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0)  {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every call raises the count and posts under the same notification id, so concurrent
     * downloads share a single foreground notification rather than one each.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Builds the builder once and reuses it, so later setContentText and setProgress calls change
     * the same notification. The channel id audio_cache matches the channel created in onCreate,
     * and setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder wrapping this instance, through which clients reach the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered below or any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cached files go to the app's own files; the network check needs the app's context.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        ConnectivityChecker.context = getApplicationContext();
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so the channel is created only there; on
        // older versions NotificationCompat ignores the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // Keep the channel quiet and hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Initialize AudioCache
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheCallback);
        }
        // The status listener is attached here whichever map is active, so its changes are
        // broadcast and counted toward the next save.
        cache.statusListener = cacheListener;
        // Each receiver is registered at most once while its field is set; onDestroy unregisters
        // it and clears the field.
        if (downloaderReceiver == null) {
            // Lists the five FileDownloader results handled by FileDownloaderReceiver. An intent
            // carrying categories matches only if the filter lists each one, so CATEGORY_DEFAULT
            // is added to every filter here.
            IntentFilter downloaderFilter =
                    new IntentFilter("com.galberia.yeyochily.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.galberia.yeyochily.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.galberia.yeyochily.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.galberia.yeyochily.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.galberia.yeyochily.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.galberia.yeyochily.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.galberia.yeyochily.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.galberia.yeyochily.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with an empty name means no save is treated as in progress.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.galberia.yeyochily.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.galberia.yeyochily.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.galberia.yeyochily.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.galberia.yeyochily.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starting with an empty name means no load is treated as in progress.
                loadingFilename = "";
            }
        }
        // Lists the AudioCacheUpdater results handled by AudioCacheUpdaterReceiver.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.galberia.yeyochily.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.galberia.yeyochily.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.galberia.yeyochily.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, then any unsaved change is handed to the saver. The
        // listeners are detached afterwards so the map, which may remain in the static registry,
        // no longer calls into this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deletionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * True when a status change, load or merge happened after the start of the last save that
     * completed. Example: lastSaveTime 1000 and lastChangeTime 1200 gives true; both 0 at startup
     * gives false.
     */
    private boolean isSaveNeeded() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the active map under currentFilename; startSaver drops the request when that name is
     * empty or its save is already running.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Saves the active map under any given name, with no change check.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running.
     * Otherwise it registers the map under the name and records the name and start time before
     * starting AudioCacheSaver, because the saver receiver compares results against savingFilename
     * and copies savingTime into lastSaveTime. ContextCompat starts it as a foreground service
     * from API 26 and as a plain service before.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, map);
                intent.putExtra("com.galberia.yeyochily.extra.FILENAME", filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading; the result
     * returns to AudioCacheLoaderReceiver, which clears loadingFilename. Loading a name also
     * clears it from queuedFilename so it is not loaded a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.galberia.yeyochily.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Dispatches on the intent's action; the SAVE_CACHE and LOAD_CACHE branches fall back to
     * currentFilename when no FILENAME extra is given. START_NOT_STICKY means the system does not
     * recreate the service just to redeliver a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // A START intent only needs the service created, so its branch adds nothing.
        if (action.equals("com.galberia.yeyochily.AudioCache.action.START")) {
        } else if (action.equals("com.galberia.yeyochily.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED true the save runs only while isSaveNeeded holds; otherwise
            // every request saves, subject to startSaver's checks for an empty name or a save
            // already running.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.galberia.yeyochily.extra.ONLY_IF_CHANGED",
                            false);
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.galberia.yeyochily.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.galberia.yeyochily.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.galberia.yeyochily.AudioCache.action.DOWNLOAD")) {
            // Passes the download extras on as given; OVERWRITE and AUTOPLAY default to false, and
            // the autoplay PendingIntent may be absent.
            requestDownload(intent.getStringExtra("com.galberia.yeyochily.extra.FROM_URI"),
                    intent.getBooleanExtra("com.galberia.yeyochily.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.galberia.yeyochily.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.galberia.yeyochily.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.galberia.yeyochily.AudioCache.action.DELETE")) {
            // The DELETE action uses the FROM_URI extra as the cache key.
            String from = intent.getStringExtra("com.galberia.yeyochily.extra.FROM_URI");
            deleteCacheFile(from);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when new clients bind after all earlier ones
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Chooses which cache file backs the active map. The current name does nothing. With no file
     * chosen yet, switchCache merges entries gathered so far into the file's map. Otherwise the
     * outgoing map is registered and saved under its old name before switching without a merge,
     * keeping the files' entries apart. Example: current a.cache, new b.cache: a.cache is saved,
     * then b.cache's registered map becomes active or a fresh map is loaded for it. With no active
     * map the switch runs without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() == 0) {
        } else if (cache != null) {
            if (filename.equals(currentFilename)) {
            } else if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
            } else {
                putCache(currentFilename, cache);
                saveCache(currentFilename);
                switchCache(filename, false);
            }
        } else {
            switchCache(filename, false);
        }
    }

    /**
     * This setter and the three below forward to the active map and are ignored once onDestroy has
     * cleared it.
     */
    public final void setItemValue(String from, int status) {
        if (cache != null) {
            cache.setItemValue(from, status);
        }
    }

    public final void setItemValueState(String from, int status, CacheItem.State state) {
        if (cache != null) {
            cache.setItemValueState(from, status, state);
        }
    }

    public final void setItemState(String from, CacheItem.State state) {
        if (cache != null) {
            cache.setItemState(from, state);
        }
    }

    public final void setItemFlag(String from, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(from, flag);
        }
    }

    private void switchCache(String filename, boolean mergePending) {
        AudioCacheMap newCache = getCache(filename);
        // With no registered map, a placeholder map becomes active at once and is
        // registered before the load starts, so lookups by filename find it.
        if (newCache == null) {
            // Start with a new map while the file loads, holding the current entries if merging.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheCallback);
            if (mergePending && previous != null) {
                cache.mergeFrom(previous);
            }
            cache.statusListener = cacheListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            // Reuse the map already registered for this file
            newCache.deletionListener = cacheCallback;
            // Both listeners are set on the reused map so its deletions and status changes reach
            // this instance in the same way as the active map's.
            newCache.statusListener = cacheListener;
            // Merging runs only when the registered map is a different object from the active one,
            // so a map is never merged into itself.
            if (mergePending) {
                if (cache != null && newCache != cache) {
                    // Carry the entries of the current map over to the new one.
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        // Set last in both branches, so downloads started after this point are tagged with the new
        // name.
        currentFilename = filename;
    }

    /**
     * The query methods below delegate to the active map and return false, an empty string or
     * CacheItem.empty() once onDestroy has cleared it.
     */
    public final boolean hasEntry(String from) {
        return cache != null ? cache.hasEntry(from) : false;
    }

    public final boolean isCached(String from) {
        return cache != null ? cache.isCached(from) : false;
    }

    public final String getCachePath(String from) {
        return cache != null ? cache.getPath(from) : "";
    }

    public final String getCacheFileName(String from) {
        return cache != null ? cache.getFileName(from) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String from) {
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }

    /**
     * Plain download of a URI: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String from) {
        return requestDownload(from, false, false, null);
    }

    /**
     * Starts downloading the given file unless it is already pending or already cached.
     */
    public final boolean requestDownload(String from, boolean overwrite, boolean autoplay,
                                   PendingIntent autoplayIntent) {
        // A URI already in pendingUrls returns true at once, so a second request neither starts
        // another download nor raises activeDownloads again.
        if (isPending(from)) {
            // Already being downloaded
            return true;
        }
        // A null map or a null or empty URI returns false without changing anything.
        if (cache == null || from == null || from.length() == 0) {
            return false;
        } else if (!overwrite && cache.isCached(from)) {
            String to = cache.getPath(from);
            if (new File(to).exists()) {
                // Already cached: mark it ready and report it
                cache.setItemState(from, CacheItem.State.READY);
                broadcastAlreadyInCache(from, to);
                return true;
            } else {
                // The file doesn't exist, so make this file eligible to be downloaded again
            }
        }
        // Without a connection the request returns false and nothing is queued, counted or shown.
        if (ConnectivityChecker.isAvailable()) {
            // Only a download that starts is counted and shown; each one is matched by a
            // decrement when its downloader broadcast arrives.
            Notification notification =
                    getNotificationBuilder().setContentText("").build();
            startForegroundNotification(notification);
            // Mark as queued
            cache.setItemState(from,
                    CacheItem.State.QUEUED);
            // Make sure that the target directory exists
            File dir = new File(cache.getDirectory());
            // mkdirs returns false when the directory already exists; its result is not needed.
            dir.mkdirs();
            // Assign the target file name
            String filename = cache.newFileName(from);
            // The new name is stored on the item before getPath is read for the TO_PATH extra
            // below.
            cache.setItemFileName(from, filename);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.galberia.yeyochily.extra.FROM_URI", from);
            intent.putExtra("com.galberia.yeyochily.extra.TO_PATH", cache.getPath(from));
            intent.putExtra("com.galberia.yeyochily.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.galberia.yeyochily.extra.AUTOPLAY", autoplay);
            // Tags the download with the active file's name; the downloader receiver compares the
            // same extra in each result with currentFilename to decide whether the result belongs
            // to the active map.
            intent.putExtra("com.galberia.yeyochily.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.galberia.yeyochily.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.galberia.yeyochily.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.galberia.yeyochily.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.galberia.yeyochily.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            // The URI joins pendingUrls only after the downloader is started; that entry is what
            // makes repeat requests return early at the top of this method.
            addPending(from);
            return true;
        } else {
            return false;
        }
    }

    /**
     * ArraySet keeps a small set compact; adding a URI that is already present leaves the set
     * unchanged.
     */
    private void addPending(String from) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(from);
    }

    /**
     * Null-safe on both the set and the URI, so it returns false before any download has been
     * requested.
     */
    final boolean isPending(String from) {
        return pendingUrls != null && from != null && pendingUrls.contains(from);
    }

    /**
     * Folds another cache file into the active map: the loader runs with MERGE_AND_DELETE, and on
     * LOADED the loader receiver merges, deletes the source file and marks it not found. Files
     * already marked not found, and the current file itself, are skipped.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {

            boolean wasNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    wasNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (wasNotFound) {
                // A previous attempt already failed and will never find, do nothing
            } else {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.galberia.yeyochily.extra.FILENAME", filename);
                    intent.putExtra("com.galberia.yeyochily.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Only an item in QUEUED or DOWNLOADING state gets a CANCEL sent to FileDownloader. Nothing
     * changes here; the item state, pendingUrls and activeDownloads are updated when the CANCELLED
     * broadcast comes back.
     */
    public final void cancelDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            CacheItem.State state = cache.getItemState(from);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                final Intent intent = new Intent(
                        "com.galberia.yeyochily.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.galberia.yeyochily.extra.FROM_URI", from);
                intent.putExtra("com.galberia.yeyochily.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.galberia.yeyochily.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached in the active map, before any deletion has finished;
     * false for a null map, an empty key, no connection or an uncached key. An existing file is
     * handed to FileDeleteTask, whose callback updates the item later.
     */
    public final boolean deleteCacheFile(final String key) {
        boolean started = false;
        if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isAvailable()) {
            if (cache.isCached(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        final FileDeleteTask deleter =
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean isSuccess) {
                                        // On success the item's flag is cleared and its state
                                        // reset to READY before DELETED is broadcast with the key
                                        // and path; on failure only an ERROR broadcast is sent and
                                        // the item keeps its flag and state.
                                        if (isSuccess) {
                                            cache.setItemFlag(key, false);
                                            cache.setItemState(key, CacheItem.State.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorFor(key,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        deleter.execute(path);
                    } else {
                        // We already do not have this file so it is okay, update cache
                        cache.setItemFlag(key, false);
                        cache.setItemState(key, CacheItem.State.READY);
                    }
                }
                // started is true even when the path was empty and nothing was deleted.
                started = true;
            }
        }
        return started;
    }

    /**
     * Each broadcast method sends an in-process intent with an AudioCache action and
     * CATEGORY_DEFAULT. DOWNLOADED, DOWNLOADING, ALREADY_IN_CACHE and DELETED carry the URI as
     * FROM_URI and the file path as TO_PATH.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.yeyochily.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.yeyochily.extra.FROM_URI", from);
        intent.putExtra("com.galberia.yeyochily.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.yeyochily.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.yeyochily.extra.FROM_URI", from);
        intent.putExtra("com.galberia.yeyochily.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.yeyochily.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.yeyochily.extra.FROM_URI", from);
        intent.putExtra("com.galberia.yeyochily.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * SAVED, CANCELLED and LOADED carry only the cache file name, as FILENAME.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.yeyochily.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.yeyochily.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.yeyochily.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.yeyochily.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with FILE set to an empty string and no ERROR_MESSAGE, for failures tied to no
     * particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galberia.yeyochily.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.yeyochily.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item: FILE names the key and ERROR_MESSAGE carries the text.
     */
    final void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.yeyochily.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.yeyochily.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.galberia.yeyochily.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.yeyochily.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.yeyochily.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String compareUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.yeyochily.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galberia.yeyochily.extra.FROM_URI", compareUrl);
        intent.putExtra("com.galberia.yeyochily.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies the downloader's results to the active map. A result is applied when it was tagged
     * with the current cache file or its URI has an entry in the active map; DOWNLOADED results
     * for other files are also passed to AudioCacheUpdater. A finished, cancelled or failed
     * download counted here lowers activeDownloads, and the last one saves changes and removes the
     * notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.galberia.yeyochily.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while a.cache was current reports a.cache; if b.cache is
            // current now, this is false and the result is applied only when b.cache's map also
            // has the URI.
            boolean isActivePlaylist =
                    filename != null && filename.equals(currentFilename);
            if ("com.galberia.yeyochily.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.galberia.yeyochily.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActivePlaylist || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.galberia.yeyochily.extra.TO_PATH");
                        // Mark as downloading
                        cache.setItemState(fromUri, CacheItem.State.DOWNLOADING);
                        // Add to the pending items list so that we don't remove it too soon
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.galberia.yeyochily.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String compareUrl = intent.getStringExtra("com.galberia.yeyochily.extra.FROM_URI");
                if (compareUrl != null && compareUrl.length() > 0) {
                    boolean updateToolbarDownload = false;
                    if (isActivePlaylist || cache.hasEntry(compareUrl)) {
                        // Download succeeded: mark it as downloaded.
                        String path = intent.getStringExtra("com.galberia.yeyochily.extra.TO_PATH");
                        cache.setItemFlag(compareUrl, true);
                        cache.setItemState(compareUrl, CacheItem.State.DOWNLOADED);
                        // If we need to auto-play it, then do so now.
                        boolean autoplay = intent.getBooleanExtra("com.galberia.yeyochily.extra.AUTOPLAY", false);
                        // The PendingIntent is read from the result broadcast; a
                        // CanceledException, thrown when it can no longer be sent, is ignored and
                        // the download still counts as done.
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.galberia.yeyochily.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Only downloads from the active file or still pending were counted, so
                        // only those lower the count; this check must run before the URI is
                        // removed from pendingUrls below.
                        if (isActivePlaylist || isPending(compareUrl)) {
                            updateToolbarDownload = true;
                        }
                        // Stop showing as pending, we are done with it. We do this regardless to
                        // free up memory.
                        if (pendingUrls != null) {
                            pendingUrls.remove(compareUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(compareUrl, path);
                        // When the last counted download ends, the count is clamped to zero,
                        // changes are saved, and stopForeground(true) removes the notification.
                        if (updateToolbarDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded there by the updater service.
                    if (!isActivePlaylist) {
                        String path = intent.getStringExtra("com.galberia.yeyochily.extra.TO_PATH");
                        // Forwarding needs the tagging file name, URI and path. Every extra of the
                        // result, AUTOPLAY and AUTOPLAY_INTENT included, is copied first, then KEY
                        // and PATH are set; AudioCacheUpdaterReceiver reads these names back from
                        // SAVED. A result tagged with another file whose URI is also in the active
                        // map updates both.
                        if (filename != null && !filename.isEmpty() && compareUrl != null &&
                                !compareUrl.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.galberia.yeyochily.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.galberia.yeyochily.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.galberia.yeyochily.extra.KEY", compareUrl);
                            updateIntent.putExtra("com.galberia.yeyochily.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Rewrites the shared notification with the target file's name and the byte counts,
            // without touching the count. The name is the part of TO_PATH after the last slash, or
            // the last backslash when there is no slash. Example: /files/audio/a1.mp3 with
            // PROGRESS_BYTES 300 and TOTAL_BYTES 1000 shows a1.mp3 at 300 of 1000.
            if ("com.galberia.yeyochily.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.galberia.yeyochily.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isActivePlaylist || cache.hasEntry(from)) {
                        long transferred = intent.getLongExtra(
                                "com.galberia.yeyochily.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.galberia.yeyochily.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.galberia.yeyochily.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            name = path;
                            int separatorIndex = name.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = name.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                name = name.substring(separatorIndex + 1);
                            }
                        }
                        Notification notification =
                                getNotificationBuilder().setContentText(name)
                                        .setProgress((int) total, (int) transferred, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item CANCELLED. Unlike DOWNLOADED, the URI leaves pendingUrls only when
            // the download was counted, and the count is lowered in that same case.
            if ("com.galberia.yeyochily.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.galberia.yeyochily.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean updateToolbarDownload = false;
                    if (isActivePlaylist || cache.hasEntry(fromUri)) {
                        // Update cache to remove downloading state
                        cache.setItemState(fromUri, CacheItem.State.CANCELLED);
                        if (isActivePlaylist || isPending(fromUri)) {
                            updateToolbarDownload = true;
                        }
                        if (updateToolbarDownload) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the item ERROR and reports it: with a message, an ERROR broadcast naming the
            // URI; without one, the generic broadcastError. The pending set and count are then
            // settled as for CANCELLED.
            if ("com.galberia.yeyochily.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.galberia.yeyochily.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean updateToolbarDownload = false;
                    if (isActivePlaylist || cache.hasEntry(fromUri)) {
                        // Update cache to remove downloading state
                        cache.setItemState(fromUri, CacheItem.State.ERROR);
                        String errorMessage =
                                intent.getStringExtra("com.galberia.yeyochily.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.galberia.yeyochily.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // FILE names the failed download, as in every other ERROR broadcast.
                            errorIntent.putExtra("com.galberia.yeyochily.extra.FILE", fromUri);
                            errorIntent.putExtra("com.galberia.yeyochily.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isActivePlaylist || isPending(fromUri)) {
                            updateToolbarDownload = true;
                        }
                        if (updateToolbarDownload) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the file named in savingFilename, so results for
     * other names are ignored. SAVED, CANCELLED and ERROR each clear savingFilename, letting the
     * next save of that file start, then load any queued file; only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galberia.yeyochily.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is when the save started, so changes made during the save
                    // compare as newer and are saved next time.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadCache clears queuedFilename itself when the names match; the reset
                        // after it also covers the case where loadCache skipped the file because
                        // it was already loading.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.galberia.yeyochily.AudioCacheSaver.broadcast.CANCELLED".equals(
                    action)) {
                String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.galberia.yeyochily.AudioCacheSaver.broadcast.ERROR".equals(
                    action)) {
                String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes: a MERGE_AND_DELETE load from requestLoad,
     * which merges without involving the UI, and a normal load from loadCache, which is applied
     * only to the current file or to loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galberia.yeyochily.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // If this load was to merge, then put the loaded cache info into the current
                    // cache and delete it.
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.galberia.yeyochily.extra.MERGE_AND_DELETE",
                                    false);
                    // The merge counts as a change only when it found a registered map;
                    // lastChangeTime is stamped so the merged map is saved later.
                    if (mergeAndDelete) {
                        boolean success = mergeAndDelete(filename);
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Point the active cache to the loaded map
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.galberia.yeyochily.AudioCacheLoader.broadcast.CANCELLED".equals(
                    action)) {
                String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
                // Only the load in progress is reported as cancelled, and clearing loadingFilename
                // lets that file be loaded again.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(loadingFilename);
                    loadingFilename = "";
                }
            } else if ("com.galberia.yeyochily.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(
                    action)) {
                String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.galberia.yeyochily.extra.MERGE_AND_DELETE",
                                false);
                // A missing merge source is marked not found so requestLoad never asks for it
                // again; in a normal load a missing file is reported only when it is the load in
                // progress.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.galberia.yeyochily.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // If this load was to merge, don't broadcast, we don't want the UI
                // involved at all
                String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.galberia.yeyochily.extra.MERGE_AND_DELETE",
                                false);
                if (!mergeAndDelete) {
                    // Unlike FILE_NOT_FOUND, a failed merge load is not marked, so requestLoad may
                    // try that file again later.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

        /**
         * Returns false for an empty name, the current file's own name, or a name with no
         * registered map. Otherwise the loaded map takes over: it gets this service's listeners
         * and the active map's entries, becomes the active map and is registered under
         * currentFilename; the source file is then deleted, marked not found and dropped from the
         * registry.
         */
        private boolean mergeAndDelete(String filename) {
            boolean success = false;
            if (filename != null && filename.length() > 0) {
                if (!filename.equals(currentFilename)) {
                    AudioCacheMap map = getCache(filename);
                    if (map != null) {
                        map.deletionListener = cacheCallback;
                        map.statusListener = cacheListener;
                        // Merging is skipped when the loaded map is already the active one.
                        if (map != cache) {
                            if (cache != null) {
                                map.mergeFrom(cache);
                            }
                        }
                        // Point the active cache at what we loaded
                        cache = map;
                        // Register the merged map under the current filename
                        putCache(currentFilename, cache);
                        // Now delete the file; the result is not needed.
                        File file = AudioCacheService.this.getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if (file.exists()) {
                            final FileDeleteTask deleter =
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean isSuccess) {
                                        }
                                    });
                            deleter.execute(path);
                        }
                        // Mark this file as not found, so it is never loaded for merging again
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        // Remove the loaded temporary cache instance
                        if (filename != null && filename.length() > 0) {
                            if (caches != null) {
                                // Only the source name is removed; the same map stays registered
                                // under currentFilename.
                                caches.remove(filename);
                            }
                        }
                        success = true;
                    }
                }
            }
            return success;
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads tagged with another cache
     * file. It leaves the active map untouched and only fires autoplay, sends DOWNLOADED and
     * settles pendingUrls and activeDownloads, counting a result only when its KEY is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galberia.yeyochily.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String compareUrl = intent.getStringExtra("com.galberia.yeyochily.extra.KEY");
                if (compareUrl != null && compareUrl.length() > 0) {
                    String path = intent.getStringExtra("com.galberia.yeyochily.extra.PATH");
                    // If we need to auto-play it, then do so now.
                    boolean autoplay = intent.getBooleanExtra("com.galberia.yeyochily.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.galberia.yeyochily.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // The pending check runs before the URI is removed, as in the downloader
                    // receiver, so only a counted download lowers the count.
                    boolean updateToolbarDownload = false;
                    if (isPending(compareUrl)) {
                        updateToolbarDownload = true;
                    }
                    // Stop showing as pending, we are done with it. We do this regardless to
                    // free up memory.
                    if (pendingUrls != null) {
                        pendingUrls.remove(compareUrl);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // DOWNLOADED uses the KEY and PATH values, so listeners get the same broadcast
                    // as for a download in the active file.
                    broadcastDownloaded(compareUrl, path);
                    if (updateToolbarDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.galberia.yeyochily.AudioCacheUpdater.broadcast.CANCELLED".equals(
                    action)) {
                // CANCELLED and ERROR send no broadcast of their own; they only remove a pending
                // KEY and lower the count, saving and leaving the foreground when it reaches zero.
                String compareUrl =
                        intent.getStringExtra("com.galberia.yeyochily.extra.KEY");
                if (compareUrl != null && compareUrl.length() > 0) {
                    boolean updateToolbarDownload = false;
                    if (isPending(compareUrl)) {
                        updateToolbarDownload = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(compareUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (updateToolbarDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.galberia.yeyochily.AudioCacheUpdater.broadcast.ERROR".equals(
                    action)) {
                String compareUrl = intent.getStringExtra("com.galberia.yeyochily.extra.KEY");
                if (compareUrl != null && compareUrl.length() > 0) {
                    boolean updateToolbarDownload = false;
                    if (isPending(compareUrl)) {
                        updateToolbarDownload = true;
                        if (pendingUrls != null) {
                            pendingUrls.remove(compareUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (updateToolbarDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
