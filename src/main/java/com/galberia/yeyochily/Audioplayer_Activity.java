/*
 * Runs one audio player screen. It asks the playlist manager service to load the saved playlist
 * file, or to build it from the shipped resource arrays when that file is missing or stale, and it
 * refills the track list from each loaded or expanded broadcast. It binds to AudioCacheService and
 * points it at this player's cache file. A tap registers a SongRequest receiver and asks the cache
 * to download the track, and the cached path then goes to AudioService for playback. A long press
 * reads the tags of the cached file on a worker thread and shows them in dialog 2, with dialog 3
 * shown as progress meanwhile; the info and error fields are shared state read by updateViews and
 * onCreateDialog.
 */
package com.galberia.yeyochily;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of its playlist. A tap fetches the track into the audio cache and plays it; a
 * long press shows the track's info.
 */
public class Audioplayer_Activity extends AppCompatActivity implements ServiceConnection {
    /**
     * The playlist id and both file names share one prefix, which ties the saved playlist and the
     * cache file to this player.
     */
    static final String PLAYLIST_ID = "Audioplayer_1582430439_d1eca0a43c";
    static final String PLAYLIST_FILENAME = "Audioplayer_1582430439_d1eca0a43c_playlist.json";
    static final String CACHE_FILENAME = "Audioplayer_1582430439_d1eca0a43c_cache.json";

    /** The message of the last failed song request; empty when it did not fail. */
    String errorMessage = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    String infoPath = "";
    /** Set once the info fields hold the info of a track. */
    boolean trackInfoReady;

    private AudioCacheService cacheService;
    private ArrayAdapter<AudioItem> tracks;
    private TextView status;
    /**
     * The outstanding or last song request; each new tap unregisters it before registering its
     * replacement.
     */
    private SongRequest songRequest;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_STATUS);
                // Only a missing or stale saved playlist triggers a rebuild from the shipped
                // tracks; any other not-loaded status leaves the list as it is.
                if (PlaylistStatus.NOT_FOUND.name().equals(playlistStatus) ||
                        PlaylistStatus.STALE.name().equals(playlistStatus)) {
                    expandShippedPlaylist();
                }
            } else {
                // Loaded or expanded
                tracks.clear();
                // The list is replaced, not appended to, so a load followed by an expansion does
                // not show tracks twice.
                tracks.addAll(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.getLoadedPlaylist().tracks);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        status = findViewById(R.id.status);
        tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(tracks);
        list.setOnItemClickListener((parent, view, position, id) -> requestSong(tracks.getItem(position)));
        // Returning true consumes the long press, so no item click follows it.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.getItem(position));
            return true;
        });

        IntentFilter filter = new IntentFilter(
                Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load service starts, so the result broadcast finds
        // it in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Until the binding connects, cacheService is null: taps are ignored, and the info dialog
        // shows only the title and description.
        bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
        // The load result arrives as one of the three actions registered above.
        startService(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILENAME));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (songRequest != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(songRequest);
        }
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return OptionsMenuHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is the cache service's ServiceBinder, which hands back the service instance.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> serviceBinder = (ServiceBinder<AudioCacheService>) binder;
        cacheService = serviceBinder.getService();
        // Selects this player's cache file in the bound cache service before any request can use
        // it.
        cacheService.setCurrentFile(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later taps are ignored until the service connects again.
        cacheService = null;
    }

    /**
     * Seeds the loaded playlist and has the playlist manager fill it with the shipped tracks and
     * save it.
     */
    private void expandShippedPlaylist() {
        Audioplayer_1582430439_d1eca0a43c_PlaylistManager.setLoadedPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.audioplayer_title)));
        Intent intent = new Intent(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_EXPAND,
                null, this, Audioplayer_1582430439_d1eca0a43c_PlaylistManager.class);
        intent.putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_files);
        intent.putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_titles);
        intent.putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_descriptions);
        intent.putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_track_types);
        intent.putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * A song data request: the audio cache fetches the track, or finds it cached, and the outcome
     * reaches the track's DownloadListener. A new request replaces the one before.
     */
    private void requestSong(AudioItem item) {
        // Without the cache service a tap does nothing, and no receiver is registered.
        if (cacheService == null) {
            return;
        }
        if (songRequest != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(songRequest);
        }
        songRequest = new SongRequest(item.path, new SongResultListener(this, item));
        IntentFilter filter = new IntentFilter("com.galberia.yeyochily.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.galberia.yeyochily.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.galberia.yeyochily.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before download is called, so the receiver is in place for whatever the
        // download broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(songRequest, filter);
        if (!cacheService.download(item.path)) {
            // A false return from download is reported as a missing connection. fail unregisters
            // the receiver and ends the request with a null path.
            songRequest.fail(getString(R.string.no_connection), PlaylistCallbacks.ERROR_NO_CONNECTION);
        }
    }

    /**
     * One receiver per tap, bound to one URL and one listener.
     */
    private final class SongRequest extends BroadcastReceiver {
        private final String url;
        private final PlaylistCallbacks.DownloadListener listener;

        SongRequest(String url, PlaylistCallbacks.DownloadListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast reaches this receiver, so each one is matched to this request's
            // URL: ERROR carries it as FILE, and the success actions carry it as FROM_URI.
            if ("com.galberia.yeyochily.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                if (url.equals(intent.getStringExtra("com.galberia.yeyochily.extra.FILE"))) {
                    fail(intent.getStringExtra("com.galberia.yeyochily.extra.ERROR_MESSAGE"),
                            PlaylistCallbacks.ERROR_DOWNLOAD);
                }
            } else if (url.equals(intent.getStringExtra("com.galberia.yeyochily.extra.FROM_URI"))) {
                // Unregistered on the first match, so a later broadcast for the same URL is not
                // handled twice.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                listener.onResult(new PlaylistResult(
                        intent.getStringExtra("com.galberia.yeyochily.extra.TO_PATH")));
            }
        }

        /**
         * onError runs before onResult, so the error message is already set when the result
         * updates the status line.
         */
        void fail(String message, int reason) {
            LocalBroadcastManager.getInstance(Audioplayer_Activity.this).unregisterReceiver(this);
            listener.onError(message, reason);
            // A null path tells handleSongResult there is nothing to play.
            listener.onResult(new PlaylistResult(null));
        }
    }

    /** Plays the song's cached file, or shows why there is none. */
    static void handleSongResult(Audioplayer_Activity a, AudioItem item, PlaylistResult result) {
        // A download error leaves errorMessage set and the path null, so nothing plays and the
        // status line shows the message. A path clears the message and starts playback.
        if (result.path != null) {
            a.errorMessage = "";
            a.startService(AudioService.createPlayIntent(a, result.path));
        }
        updateViews(a);
    }

    /**
     * Shows dialog 3 while the tags of the track's cached file are read off the main thread, then
     * the info dialog; a track with no cached file gets the dialog with its title and
     * description only.
     */
    private void showTrackInfo(final AudioItem item) {
        // Only a track the cache marks as downloaded, whose file still exists, gets its tags read;
        // any other falls back to its title and description.
        final String path = cacheService != null && cacheService.isCached(item.path)
                ? cacheService.getCachePath(item.path) : "";
        if (path.length() == 0 || !new File(path).exists()) {
            new ItemInfoDialogOpener(this, item).run();
            return;
        }
        showDialog(3);
        // The retriever reads the file, so it runs off the main thread. Both the success path and
        // a RuntimeException return to the UI thread through runOnUiThread, and each removes
        // dialog 3.
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                TrackInfo info = new TrackInfo();
                info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                runOnUiThread(() -> new TrackInfoDialogOpener(this, item).onTrackInfo(info));
            } catch (RuntimeException e) {
                runOnUiThread(new TrackInfoFailureToast(this));
            } finally {
                // Release runs whether reading succeeded or not; its IOException is only logged.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, which the info dialog then leaves out.
        return value != null ? value : "";
    }

    static void clearTrackInfo(Audioplayer_Activity a) {
        // Resets every info field. With trackInfoReady false, updateViews shows the error or an
        // empty line.
        a.trackInfoReady = false;
        a.infoTitle = "";
        a.infoArtist = "";
        a.infoAlbum = "";
        a.infoGenre = "";
        a.infoComment = "";
        a.infoDescription = "";
        a.infoPath = "";
    }

    /** Drops the info dialog, so that the next showDialog(2) builds it with the new info. */
    static void resetDisplay(Audioplayer_Activity a) {
        // removeDialog discards the dialog cached for this id, so onCreateDialog runs again on the
        // next show.
        a.removeDialog(2);
    }

    /** The status line shows the last error, or else the title and artist of the track info. */
    static void updateViews(Audioplayer_Activity a) {
        // An error takes precedence over track info.
        if (a.errorMessage != null && a.errorMessage.length() > 0) {
            a.status.setText(a.errorMessage);
        } else if (a.trackInfoReady) {
            // Title "Song" and artist "Band" show as "Song - Band"; with no artist, only "Song" is
            // shown.
            a.status.setText(a.infoArtist.length() > 0 ? a.infoTitle + " - " + a.infoArtist : a.infoTitle);
        } else {
            a.status.setText("");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        } else if (id == 2) {
            StringBuilder text = new StringBuilder();
            // Values and labels are paired by index, and each label is a format string taking its
            // value. An empty or null value drops its line, so artist "Band" with album "" gives a
            // single artist line; trim removes the final newline.
            String[] values = { infoArtist, infoAlbum, infoGenre, infoComment, infoDescription };
            int[] labels = { R.string.info_artist, R.string.info_album, R.string.info_genre,
                    R.string.info_comment, R.string.info_description };
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && values[i].length() > 0) {
                    text.append(getString(labels[i], values[i])).append('\n');
                }
            }
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(text.toString().trim())
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     *         Listener to receive the result of a song data request.
     */
    static final class SongResultListener implements PlaylistCallbacks.DownloadListener {

        final Audioplayer_Activity outer;
        final AudioItem item;

        @Override
        public void onError(String message, int reason) {
            // Only a missing connection or a failed download keeps the message; any other reason is
            // ignored.
            switch (reason) {
            case PlaylistCallbacks.ERROR_NO_CONNECTION:
            case PlaylistCallbacks.ERROR_DOWNLOAD:
                outer.errorMessage = message;
                break;
            }
        }

        @Override
        public void onResult(PlaylistResult result) {
            Audioplayer_Activity.handleSongResult(outer, item, result);
        }

        SongResultListener(Audioplayer_Activity audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }
    }

    static final class TrackInfoDialogOpener implements TrackInfoCallback {

        final Audioplayer_Activity outer;
        final AudioItem item;

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // Runs on the UI thread after the worker's read. It removes the progress dialog, then
            // refills the info fields from scratch.
            outer.removeDialog(3);
            Audioplayer_Activity.clearTrackInfo(outer);
            outer.infoTitle = item.title;

            // A null info still opens the dialog, with empty tag fields.
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            }
            else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            outer.infoComment = "";
            outer.infoDescription = item.description;
            // The old dialog is dropped so that showDialog(2) rebuilds it from the fields just
            // set. trackInfoReady is set before updateViews, so the status line shows the title
            // and artist.
            Audioplayer_Activity.resetDisplay(outer);
            outer.trackInfoReady = true;
            Audioplayer_Activity.updateViews(outer);
            outer.showDialog(2);
        }

        TrackInfoDialogOpener(Audioplayer_Activity audioplayer, AudioItem audioitem) {
            outer = audioplayer;

            item = audioitem;
        }
    }

    static final class ItemInfoDialogOpener implements Runnable {

        final Audioplayer_Activity outer;
        final AudioItem item;

        @Override
        public void run() {
            outer.removeDialog(3);
            Audioplayer_Activity.clearTrackInfo(outer);
            // updateViews runs here while trackInfoReady is false, so the status line shows the
            // last error or nothing, not this track's title.
            Audioplayer_Activity.updateViews(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            Audioplayer_Activity.resetDisplay(outer);
            outer.trackInfoReady = true;
            // Because resetDisplay dropped the previous dialog, showDialog(2) builds a fresh one
            // holding only the title and description.
            outer.showDialog(2);
        }

        ItemInfoDialogOpener(Audioplayer_Activity audioplayer, AudioItem audioitem) {
            outer = audioplayer;

            item = audioitem;
        }
    }

    static final class TrackInfoFailureToast implements Runnable {

        final Audioplayer_Activity outer;

        @Override
        public void run() {
            // Removes the progress dialog before reporting that the tags could not be read.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailureToast(Audioplayer_Activity audioplayer) {
            outer = audioplayer;
        }
    }
}
