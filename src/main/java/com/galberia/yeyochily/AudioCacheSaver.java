/*
 * Saves a cache map held in memory by AudioCacheService to the app-private file of the same name.
 * It runs as a foreground IntentService so that it can be started with startForegroundService. The
 * result goes out as a local broadcast carrying the filename, for the component that asked.
 */
package com.galberia.yeyochily;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME (AudioCacheService.putCache) to that
 * private file, and broadcasts SAVED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started with startForegroundService, on the channel that
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // The "audio_cache" channel id has to match the channel AudioCacheService registers.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled. This meets the platform's
        // rule that a service started with startForegroundService calls startForeground promptly.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.galberia.yeyochily.extra.FILENAME", filename);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A filename with no registered map is reported as ERROR instead of writing a
                // file.
                throw new IOException("No audio cache is registered under " + filename);
            }
            map.save(this, filename);
            result.setAction("com.galberia.yeyochily.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.galberia.yeyochily.AudioCacheSaver.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
