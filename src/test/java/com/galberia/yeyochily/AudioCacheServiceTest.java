package com.galberia.yeyochily;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.galberia.yeyochily.AudioCache.broadcast.";
    private static final String EXTRA = "com.galberia.yeyochily.extra.";

    private final AppHarness harness = new AppHarness().listen(BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED",
            BROADCAST + "SAVED", BROADCAST + "LOADED");
    private AudioCacheService service;

    @Before
    public void startService() {
        service = harness.service(AudioCacheService.class);
        // Setting the file starts a load, and the missing file answers with ERROR. Waiting for it
        // here keeps that error from being taken by a test that awaits its own ERROR.
        service.setCurrentFile("cache.json");
        // The new cache file is not there yet
        harness.awaitBroadcast(BROADCAST + "ERROR");
    }

    @After
    public void stop() {
        // The caches are kept under their file names through the static putCache and getCache.
        // Clearing both names keeps one test's entries out of the next.
        AudioCacheService.putCache("cache.json", null);
        AudioCacheService.putCache("other.json", null);
        harness.stop();
    }

    private Intent action(String action, String extra, String value) {
        return new Intent("com.galberia.yeyochily.AudioCache.action." + action, null, harness.app,
                AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    @Test
    public void downloadCachesTheFileOnce() throws IOException {
        String url = harness.url("song.mp3");
        harness.startService(action("DOWNLOAD", "FROM_URI", url));
        Intent downloaded = harness.awaitBroadcast(BROADCAST + "DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(service.isCached(url));
        File file = new File(service.getCachePath(url));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(file.getName().endsWith(".mp3"));
        assertArrayEquals(AppHarness.AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(url).state);
        // The foreground notification of the download has been taken down again.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, it is found in the cache, and no download notification comes up
        harness.startService(action("DOWNLOAD", "FROM_URI", url));
        assertEquals(file.getPath(), harness.awaitBroadcast(BROADCAST + "ALREADY_IN_CACHE")
                .getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A second request moves the entry from DOWNLOADED to READY.
        assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
    }

    @Test
    public void failedDownloadsAreErrorsOfTheirUrl() throws IOException {
        for (String name : new String[] { "missing.mp3", "page.html" }) {
            String url = harness.url(name);
            // True only means the download was accepted; its failure arrives later as an ERROR
            // broadcast.
            assertTrue(service.download(url));
            Intent error = harness.awaitBroadcast(BROADCAST + "ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"),
                    error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(name.endsWith(".mp3") ? "404" : "text/html"));
            assertEquals(CacheItem.State.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isCached(url));
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        // Offline, a download is refused
        shadowOf((ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network the request is refused at once, and no foreground notification is
        // left behind.
        assertFalse(service.download(harness.url("song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        String url = harness.url("song.mp3");
        service.download(url);
        harness.awaitBroadcast(BROADCAST + "DOWNLOADED");
        File file = new File(service.getCachePath(url));

        harness.startService(action("DELETE", "FROM_URI", url));
        assertEquals(file.getPath(), harness.awaitBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheIsLoadedBackAndAnotherFileMergedIn() throws IOException {
        String url = harness.url("song.mp3");
        service.download(url);
        harness.awaitBroadcast(BROADCAST + "DOWNLOADED");
        harness.startService(action("SAVE_CACHE", "FILENAME", "cache.json"));
        harness.awaitBroadcast(BROADCAST + "SAVED");

        // A new service finds the saved entries once it loads the file
        String path = service.getCachePath(url);
        // Called directly, so this service instance stays the test's own and is not rebuilt.
        service.onDestroy();
        // Without this, the restarted service could find the saved entries in memory and would not
        // have to read them back from the file.
        AudioCacheService.putCache("cache.json", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile("cache.json");
        harness.awaitBroadcast(BROADCAST + "LOADED");
        assertTrue(restarted.isCached(url));
        assertEquals(path, restarted.getCachePath(url));

        try (FileOutputStream out = harness.app.openFileOutput("old.json", 0)) {
            out.write("[{\"key\":\"http://old/a.mp3\",\"file\":\"a.mp3\",\"downloaded\":true}]".getBytes("UTF-8"));
        }
        restarted.requestLoad("old.json");
        assertEquals("old.json", harness.awaitBroadcast(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(restarted.isCached("http://old/a.mp3"));
        assertTrue(restarted.isCached(url));
        // The merged file is deleted after LOADED is sent, so its removal is awaited.
        harness.await("old.json deleted", () -> !harness.app.getFileStreamPath("old.json").exists());
        assertNull(AudioCacheService.getCache("old.json"));
    }

    @Test
    public void entriesFromBeforeTheFirstCacheFileAreKept() throws IOException {
        // The fresh service downloads before any cache file is set. Its entries must then carry
        // over into other.json.
        service.onDestroy();
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = harness.url("song.mp3");
        fresh.download(url);
        harness.awaitBroadcast(BROADCAST + "DOWNLOADED");
        fresh.setCurrentFile("other.json");
        // other.json is not there yet
        harness.awaitBroadcast(BROADCAST + "ERROR");
        assertTrue(fresh.isCached(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String url = harness.url("song.mp3");
        service.download(url);
        // The active file changes before the download ends
        service.setCurrentFile("other.json");
        assertEquals(url, harness.awaitBroadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The entry is written to cache.json, where the download started, not to the file that is
        // now active.
        assertFalse(service.isCached(url));
        assertTrue(AudioCacheMap.load(harness.app, "cache.json").isCached(url));
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2: adding entries 1, 2 and 3 evicts entry 1, the oldest, and its file is
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File oldest = new File(map.getDirectory(), "1.mp3");
        // The file has to exist, so that its deletion reports success as true.
        assertTrue(oldest.getParentFile().mkdirs() && oldest.createNewFile());
        map.setItemFileName("http://a/1.mp3", "1.mp3");
        map.setItemFlag("http://a/1.mp3", true);
        map.setItemState("http://a/2.mp3", CacheItem.State.QUEUED);
        map.setItemState("http://a/3.mp3", CacheItem.State.QUEUED);
        assertFalse(map.hasEntry("http://a/1.mp3"));
        assertTrue(map.hasEntry("http://a/2.mp3"));
        assertFalse(oldest.exists());
        assertEquals(List.of("http://a/1.mp3 true"), deleted);
    }
}
