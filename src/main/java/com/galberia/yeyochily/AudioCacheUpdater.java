package com.galberia.yeyochily;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: KEY is marked
 * downloaded at PATH in AUDIO_CACHE_FILENAME, which is saved. SAVED or ERROR carries all the
 * request's extras back, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the saver's notification id and channel, so both services show as one notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galberia.yeyochily.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galberia.yeyochily.extra.KEY");
        String path = intent.getStringExtra("com.galberia.yeyochily.extra.PATH");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied so the receiver gets KEY, PATH and the autoplay extras
        // back unchanged.
        result.putExtras(intent);
        try {
            // The registered map, when there is one, so that it stays in step with the file
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    // Any read or parse failure other than a missing file ends with ERROR, and
                    // nothing is saved.
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map; saving it creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the file name is kept; getPath joins it to the cache directory, so PATH must
            // lie in that directory to be found again.
            map.setItemFileName(key, new File(path).getName());
            // Adding the key can evict old entries past the capacity and delete their files.
            map.setItemFlag(key, true);
            map.save(this, filename);
            result.setAction("com.galberia.yeyochily.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.galberia.yeyochily.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
