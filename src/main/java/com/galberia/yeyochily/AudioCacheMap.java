/*
 * Keeps audio cache entries in insertion order and bounds them by a capacity: adding past it
 * removes the oldest entries, deletes their downloaded files and reports each deletion to the
 * listener. The methods that touch the entries are synchronized on the map, so one instance can be
 * shared across threads. Setters create an entry for an unknown key on demand, while getters
 * answer from CacheItem.empty() without adding one. The entries round-trip through a JSON array of
 * key, file, downloaded and value; the state is not written, so a loaded item starts with its
 * default state.
 */
package com.galberia.yeyochily;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files by key (the audio URL), oldest first. Past its capacity the oldest entry
 * goes, and its file with it. The map is kept as JSON in a private file of the app.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, any item added is evicted at once, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder of the cached files; AudioCacheService sets it from the app's files. */
    static String directory = "";

    public interface DeletionListener {
        void onDeleted(String key, String path, boolean success);
    }

    AudioCacheApi.StatusListener statusListener;
    DeletionListener deletionListener;
    private final int capacity;
    /**
     * Insertion order decides eviction. Setting a field of an existing key does not move it, so
     * oldest means first added, not least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeletionListener deletionListener) {
        this.capacity = capacity;
        this.deletionListener = deletionListener;
    }

    synchronized void setItemValue(String key, int value) {
        item(key).value = value;
    }

    synchronized void setItemValueState(String key, int value, CacheItem.State state) {
        item(key).value = value;
        setItemState(key, state);
    }

    synchronized void setItemState(String key, CacheItem.State state) {
        CacheItem item = item(key);
        // The listener hears only real changes; setting the same state twice notifies once.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    synchronized void setItemFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setItemFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.State getItemState(String key) {
        return getItem(key).state;
    }

    synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** The cached file of the key, or "" when it has no file name yet. */
    synchronized String getPath(String key) {
        String fileName = getFileName(key);
        // For example, directory /data/files/audio and file name ab12.mp3 give
        // /data/files/audio/ab12.mp3.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    String getDirectory() {
        return directory;
    }

    /** A new file name, unique in the directory, with the extension of the key's URL. */
    String newFileName(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // A URL ending in song.mp3 yields a random UUID plus ".mp3"; a URL with no extension
        // yields the UUID alone.
        return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    }

    /** Takes the entries of the other map that this one lacks. */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Iterates a snapshot of the other map, so only this map's lock is held during the adds. A
        // key already here keeps its own item, and the adds may evict older entries under this
        // map's capacity.
        for (Map.Entry<String, CacheItem> entry : other.entries().entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                // A copy, so that the two maps don't share an item
                CacheItem item = new CacheItem();
                item.state = entry.getValue().state;
                item.fileName = entry.getValue().fileName;
                item.downloaded = entry.getValue().downloaded;
                item.value = entry.getValue().value;
                add(entry.getKey(), item);
            }
        }
    }

    void save(Context context, String filename) throws IOException {
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(toJson().toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache " + filename, e);
        }
    }

    /** A missing file throws FileNotFoundException, malformed content IOException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
        }
        // Entries load in file order through add. A file with more entries than the default
        // capacity therefore has its oldest ones dropped while loading, and their downloaded files
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            JSONArray entries = new JSONArray(content.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("file");
                item.downloaded = entry.getBoolean("downloaded");
                // A missing value reads as 0.
                item.value = entry.optInt("value");
                map.add(entry.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException("Malformed audio cache " + filename, e);
        }
        return map;
    }

    private synchronized Map<String, CacheItem> entries() {
        // A copy, so callers can iterate it without holding this lock.
        return new LinkedHashMap<>(items);
    }

    private synchronized JSONArray toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject().put("key", entry.getKey()).put("file", item.fileName)
                    .put("downloaded", item.downloaded).put("value", item.value));
        }
        return entries;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    private void add(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Evicts from the front until the size is back within capacity. With capacity 2 holding a
        // and b, adding c removes a.
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            // The path is taken before removal, because getPath looks the entry up in items and
            // would return an empty path once it is gone.
            String path = getPath(entry.getKey());
            oldest.remove();
            // Only a downloaded entry with a file name has a file to delete. The listener gets the
            // path and whether File.delete succeeded.
            if (entry.getValue().downloaded && path.length() > 0) {
                boolean success = new File(path).delete();
                if (deletionListener != null) {
                    deletionListener.onDeleted(entry.getKey(), path, success);
                }
            }
        }
    }
}
