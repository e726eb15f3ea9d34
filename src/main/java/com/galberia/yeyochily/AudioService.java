package com.galberia.yeyochily;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one audio file at a time with MediaPlayer; stopping the service stops the playback. The
 * playlist managers tell it which playlist is loaded, so it knows what it plays from.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.galberia.yeyochily.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.galberia.yeyochily.extra.PATH";

    /** The playlist the tracks come from, kept across service instances. */
    private static Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        // The field is static, so the playlist stays known while no service instance runs.
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, String path) {
        // Only intents with this action start playback; other start commands are ignored.
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_PATH, path);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // The previous player is released first, so only one file plays at a time.
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // prepare blocks until the source is ready, and onStartCommand runs on the main
                // thread.
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the player is released and the service stops itself.
                release();
                stopSelf();
            }
        }
        // After the process is killed the service is not restarted, so playback does not resume by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
