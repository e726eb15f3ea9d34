/*
 * Exercises the playlist manager services through the intents they take and the broadcasts they
 * send back. The tests cover expanding string-array resources into a playlist and saving it,
 * loading the saved file again, and the status string carried by each failure. The harness
 * registers receivers for the actions named in its field, and awaitBroadcast returns them as they
 * arrive. Both manager classes keep a static loaded playlist, which is cleared after each test.
 * The last test drives Playlist.PlaylistExpander directly with no service.
 */
package com.galberia.yeyochily;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each broadcast action is this prefix plus a suffix such as PLAYLIST_LOADED.
     */
    private static final String BROADCAST = "com.galberia.yeyochily.Audioplayer_1582430439_d1eca0a43c.PlaylistManager.broadcast.";

    /**
     * Receivers are registered when the harness is built, before any service starts, so no
     * broadcast is missed.
     */
    private final AppHarness harness = new AppHarness().listen(BROADCAST + "PLAYLIST_LOADED",
            BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
            BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    @After
    public void forgetPlaylist() {
        Audioplayer_1582430439_d1eca0a43c_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(null);
    }

    private Intent request(String action, String filename) {
        // An explicit intent to the manager class carrying the filename extra; the cancel request
        // passes null here.
        return new Intent(action, null, harness.app, Audioplayer_1582430439_d1eca0a43c_PlaylistManager.class)
                .putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_STATUS);
    }

    private void writeFile(String filename, String content, long age) throws IOException {
        try (FileOutputStream out = harness.app.openFileOutput(filename, 0)) {
            out.write(content.getBytes("UTF-8"));
        }
        // Backdates the file by age milliseconds so the load's age limit can be tested; an age of
        // 0 leaves it fresh.
        new File(harness.app.getFilesDir(), filename).setLastModified(System.currentTimeMillis() - age);
    }

    @Test
    public void expandSavesThePlaylistAndLoadGivesItBack() {
        // Expansion works on the playlist already in memory, whose id "songs" the
        // PLAYLIST_EXPANDED broadcast then reports.
        Audioplayer_1582430439_d1eca0a43c_PlaylistManager.setLoadedPlaylist(new Playlist("songs", "Songs"));
        // The four resource arrays are read index by index into tracks, and the save flag makes
        // the service write songs.json afterwards, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        harness.startService(request(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_EXPAND, "songs.json")
                .putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_files)
                .putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_titles)
                .putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_descriptions)
                .putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_track_types)
                .putExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals("songs", harness.awaitBroadcast(BROADCAST + "PLAYLIST_EXPANDED")
                .getStringExtra(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.EXTRA_PLAYLIST_ID));
        harness.awaitBroadcast(BROADCAST + "PLAYLIST_SAVED");

        // Clearing memory first means the loaded playlist can only come from the saved file.
        Audioplayer_1582430439_d1eca0a43c_PlaylistManager.setLoadedPlaylist(null);
        harness.startService(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.createLoadIntent(harness.app, "songs.json"));
        harness.awaitBroadcast(BROADCAST + "PLAYLIST_LOADED");
        // The file was just written, so it is within the age limit and reads as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582430439_d1eca0a43c_PlaylistManager.readStatus(harness.app));
        Playlist loaded = Audioplayer_1582430439_d1eca0a43c_PlaylistManager.getLoadedPlaylist();
        assertEquals("Songs", loaded.name);
        assertEquals(2, loaded.tracks.size());
        AudioItem second = loaded.tracks.get(1);
        // Each field of the second track comes from index 1 of the matching resource array.
        assertEquals("http://example.com/audio/track2.mp3", second.path);
        assertEquals("Track 2", second.title);
        assertEquals("The second track", second.description);
        assertEquals("audio/mpeg", second.type);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws IOException {
        harness.startService(request(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_LOAD, "missing.json"));
        assertEquals("NOT_FOUND", status(harness.awaitBroadcast(BROADCAST + "PLAYLIST_NOT_LOADED")));

        // Without the max age extra a load allows one day
        writeFile("old.json", "{\"id\":\"old\",\"name\":\"Old\",\"tracks\":[]}", 2 * 86400000L);
        // The file is 2 days old against a 1 day limit, so it is reported STALE and not loaded.
        harness.startService(request(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_LOAD, "old.json"));
        assertEquals("STALE", status(harness.awaitBroadcast(BROADCAST + "PLAYLIST_NOT_LOADED")));

        // Truncated JSON fails to parse and is reported as ERROR_LOADING on PLAYLIST_NOT_LOADED.
        writeFile("broken.json", "{\"id\":\"broken\",\"tracks\":[", 0);
        harness.startService(request(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_LOAD, "broken.json"));
        assertEquals("ERROR_LOADING", status(harness.awaitBroadcast(BROADCAST + "PLAYLIST_NOT_LOADED")));

        harness.startService(request(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_LOAD, ""));
        // A blank filename gets the same status, but on the ERROR broadcast, and nothing is kept
        // in memory.
        assertEquals("ERROR_LOADING", status(harness.awaitBroadcast(BROADCAST + "ERROR")));
        assertNull(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void saveWithoutAPlaylistAndACancelledLoadEndInErrors() throws IOException {
        // With no playlist loaded there is nothing to save, so the request ends in ERROR_SAVING.
        harness.startService(request(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_SAVE, "songs.json"));
        assertEquals("ERROR_SAVING", status(harness.awaitBroadcast(BROADCAST + "ERROR")));

        writeFile("songs.json", "{\"id\":\"songs\",\"name\":\"Songs\",\"tracks\":[]}", 0);
        // A cancel sent before the load makes that load end as CANCELLED_LOADING even though
        // songs.json is valid and fresh.
        harness.startService(request(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.ACTION_CANCEL, null));
        harness.startService(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.createLoadIntent(harness.app, "songs.json"));
        assertEquals("CANCELLED_LOADING", status(harness.awaitBroadcast(BROADCAST + "ERROR")));
        assertNull(Audioplayer_1582430439_d1eca0a43c_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandAfterACancelReportsOnlyTheCancel() {
        // The second manager class uses its own action and broadcast prefix, and a filename extra
        // key given here as a literal string.
        String prefix = "com.galberia.yeyochily.Audioplayer_1582430445_83838702d7.PlaylistManager.";
        harness.listen(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_SAVED");
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(new Playlist("songs", "Songs"));
        // Requests go in the order cancel, expand, save: the expand reports the cancel, while the
        // save still writes the playlist held in memory.
        for (String action : new String[] { "CANCEL", "EXPAND", "SAVE" }) {
            harness.startService(new Intent(prefix + "action." + action, null, harness.app,
                    Audioplayer_Service_PlaylistManager.class)
                    .putExtra("com.galberia.yeyochily.PlaylistManager.extra.FILENAME", "songs.json"));
        }
        assertEquals("CANCELLED_EXPANDING", status(harness.awaitBroadcast(prefix + "broadcast.ERROR")));
        harness.awaitBroadcast(prefix + "broadcast.PLAYLIST_SAVED");
        // An empty list shows that no broadcast arrived beyond the two that were awaited.
        assertEquals("[]", harness.broadcasts.toString());
    }

    @Test
    public void expanderFillsShortArraysWithEmptyTextAndStopsWhenCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name");
        // Titles has one entry and descriptions and types none; the track count follows the files
        // array, and missing text becomes an empty string.
        Playlist playlist = expander.expand(new String[] { "a.mp3", "b.mp3" }, new String[] { "A" },
                new String[0], new String[0]).build();
        assertEquals(2, playlist.tracks.size());
        assertEquals("A", playlist.tracks.get(0).title);
        assertEquals("", playlist.tracks.get(1).title);
        assertEquals("", playlist.tracks.get(1).description);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Name");
        // Cancelling before expand makes build return null instead of a playlist.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] { "a.mp3" }, new String[0], new String[0], new String[0]).build());
    }
}
