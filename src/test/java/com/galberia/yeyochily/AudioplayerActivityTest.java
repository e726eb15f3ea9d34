/*
 * Drives the audio player activity under Robolectric against an AppHarness, checking its track
 * list, downloads, error status and track-info dialogs. Each test opens the activity through open
 * or openWithServedTracks, which wait until the ListView shows the expected row count. The tests
 * then tap or long-press rows and wait on the harness for the background download, playback or
 * dialog to settle. The cache entry and the static loaded playlist are cleared after every test so
 * one test's state cannot reach the next.
 */
package com.galberia.yeyochily;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final AppHarness harness = new AppHarness();
    private AudioCacheService cache;
    private Audioplayer_Activity player;
    private ListView tracks;

    @Before
    public void bindTheCache() {
        cache = harness.service(AudioCacheService.class);
        // Gives every data source a 1000 ms duration with no preparation delay, so whatever file
        // the service hands the shadow player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stop() {
        // Clears static state before the harness stops; without this, a later test would open on
        // this test's playlist.
        AudioCacheService.putCache(Audioplayer_Activity.CACHE_FILENAME, null);
        Audioplayer_1582430439_d1eca0a43c_PlaylistManager.setLoadedPlaylist(null);
        harness.stop();
    }

    /**
     * Runs the activity through its full lifecycle, then waits, because the rows are filled after
     * setup returns.
     */
    private void open(int trackCount) {
        player = Robolectric.buildActivity(Audioplayer_Activity.class).setup().get();
        tracks = (ListView) player.findViewById(R.id.tracks);
        harness.await(trackCount + " tracks", () -> tracks.getCount() == trackCount);
    }

    /** Opens the player on a saved playlist of a served song and a missing one. */
    private void openWithServedTracks() throws IOException {
        // The second path is a URL the harness does not serve, so downloading it fails with the
        // 404 the error test expects.
        String tracks = "[{\"path\":\"" + harness.url("song.mp3") + "\",\"title\":\"Song\",\"description\":\"A served song\"},"
                + "{\"path\":\"" + harness.url("missing.mp3") + "\",\"title\":\"Missing\",\"description\":\"Not served\"}]";
        // Writing the file before the activity opens makes it load this playlist instead of the
        // shipped tracks; mode 0 is private and replaces any earlier file.
        try (FileOutputStream out = harness.app.openFileOutput(Audioplayer_Activity.PLAYLIST_FILENAME, 0)) {
            out.write(("{\"id\":\"served\",\"name\":\"Served\",\"tracks\":" + tracks + "}").getBytes("UTF-8"));
        }
        open(2);
    }

    private void tap(int position) {
        // Passes position as both position and id; the child view at that position must already be
        // laid out.
        tracks.performItemClick(tracks.getChildAt(position), position, position);
    }

    private void longPress(int position) {
        // Calls the long-click listener directly with the view, position and id that a real long
        // press would pass.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, tracks.getChildAt(position), position, position);
    }

    private CharSequence status() {
        return ((TextView) player.findViewById(R.id.status)).getText();
    }

    @Test
    public void withoutASavedPlaylistTheShippedTracksAreListedAndSaved() {
        open(2);
        assertEquals("Track 1", tracks.getItemAtPosition(0).toString());
        assertEquals("Track 2", tracks.getItemAtPosition(1).toString());
        // The playlist file is written after the rows appear, so the test polls for it instead of
        // checking at once.
        harness.await("saved playlist", () -> harness.app.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void tappingATrackDownloadsAndPlaysIt() throws IOException {
        openWithServedTracks();
        assertEquals("Song", tracks.getItemAtPosition(0).toString());
        tap(0);
        harness.await("playing", () -> {
            // The service keeps its MediaPlayer in a private field named player, which is read by
            // reflection and stays null until playback begins.
            MediaPlayer mediaPlayer = ReflectionHelpers.getField(harness.service(AudioService.class), "player");
            return mediaPlayer != null && mediaPlayer.isPlaying();
        });
        // The cache is keyed by URL; matching the player's data source to the cached file path
        // proves playback comes from the local copy and not the URL.
        String path = cache.getCachePath(harness.url("song.mp3"));
        assertTrue(cache.isCached(harness.url("song.mp3")));
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(harness.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(path), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void aFailedDownloadShowsItsMessage() throws IOException {
        openWithServedTracks();
        tap(1);
        // Waits on the visible status text, then checks that errorMessage holds the whole message
        // with the HTTP status line.
        harness.await("error message", () -> status().toString().contains("404"));
        assertEquals("Unable to download the track: HTTP 404 Not Found", player.errorMessage);
    }

    @Test
    public void trackInfoShowsTheCachedFilesTags() throws IOException {
        openWithServedTracks();
        String song = harness.url("song.mp3");
        tap(0);
        harness.await("cached", () -> cache.isCached(song));
        // Tags are registered for the cached file's path after it exists, so only a read of that
        // local file can find the artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(cache.getCachePath(song)),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        longPress(0);
        // Dialog 3, the progress dialog, shows while the tags are read
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog is replaced once the tags are read, so the latest dialog then is the
        // info dialog.
        harness.await("info dialog", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ShadowAlertDialog info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Song", info.getTitle().toString());
        // The artist line from the tags comes first, followed by the playlist description.
        assertEquals("Artist: The Artist\nA served song", info.getMessage().toString());
        assertTrue(player.trackInfoReady);
    }

    @Test
    public void trackInfoOfAnUncachedTrackHasTitleAndDescriptionOnly() throws IOException {
        openWithServedTracks();
        // For an uncached track the dialog is already showing with no wait, and the long press
        // starts no download.
        longPress(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog info = shadowOf((AlertDialog) dialog);
        assertEquals("Missing", info.getTitle().toString());
        assertEquals("Not served", info.getMessage().toString());
        assertFalse(cache.isCached(harness.url("missing.mp3")));
    }
}
