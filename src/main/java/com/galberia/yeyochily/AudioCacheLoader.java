package com.galberia.yeyochily;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME into a map and registers it under that filename
 * (AudioCacheService.putCache); broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename and
 * MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galberia.yeyochily.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.galberia.yeyochily.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back, false when absent; the receiver of the broadcast
        // acts on it.
        result.putExtra("com.galberia.yeyochily.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.galberia.yeyochily.extra.MERGE_AND_DELETE", false));
        try {
            // The map is registered only when the whole file was read and parsed.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result.setAction("com.galberia.yeyochily.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            result.setAction("com.galberia.yeyochily.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.galberia.yeyochily.AudioCacheLoader.broadcast.ERROR");
        }
        // A broadcast goes out on every outcome, so a waiting receiver always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
