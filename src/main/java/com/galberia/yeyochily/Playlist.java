package com.galberia.yeyochily;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is kept as JSON in the app's private files.
 */
public class Playlist {
    String id;
    String name;
    String description = "";
    String version = "";
    String category = "";
    String modified = "";
    /**
     * Final: tracks are added to, never replaced.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads or writes one playlist file. Setting state to CANCELLED from another thread stops a
     * load or save that has not finished.
     */
    public static class PlaylistFile {
        enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen between reads.
         */
        volatile FileState state = FileState.IDLE;
        /** When the loaded file was saved, in milliseconds. */
        long lastModified;
        /**
         * With the no-argument constructor, null until a load succeeds.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; unreadable or malformed content throws
         * IOException with the state left FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // Starting overwrites any earlier state, CANCELLED included; only a cancel during the
            // load counts.
            state = FileState.LOADING;
            File file = context.getFileStreamPath(filename);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Stops at end of file or once cancelled; cancel is checked after each read.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    content.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A missing file lands here too, as FileNotFoundException is an IOException, so it
                // also leaves FAILED.
                failUnlessCancelled();
                throw e;
            }
            if (isCancelled()) {
                // A cancelled load returns without an exception, leaving the playlist and
                // lastModified untouched.
                return;
            }
            try {
                // UTF-8, matching save.
                playlist = fromJson(new JSONObject(content.toString("UTF-8")));
            } catch (JSONException e) {
                failUnlessCancelled();
                throw new IOException("Malformed playlist file " + filename, e);
            }
            // Read after the content; it is 0 if the file has gone meanwhile.
            lastModified = file.lastModified();
            // A cancel after the parse leaves state CANCELLED, though the playlist was already
            // replaced.
            finish();
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            // Like load, this overwrites an earlier CANCELLED.
            state = FileState.SAVING;
            byte[] content;
            try {
                // Serialised in full before the file is opened, so a JSON failure leaves the
                // existing file as it was.
                content = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                failUnlessCancelled();
                throw new IOException("Unable to write playlist " + playlist.id, e);
            }
            // Last cancel point: past here the file is truncated and written in full.
            if (isCancelled()) {
                return;
            }
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(content);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
            finish();
        }

        boolean isLoading() {
            return state == FileState.LOADING;
        }

        boolean isSaving() {
            return state == FileState.SAVING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /**
         * A cancel is final: neither finishing nor failing overwrites CANCELLED.
         */
        private void finish() {
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = FileState.FAILED;
            }
        }

        /**
         * JSONObject.put drops a key whose value is null, so a null name is absent from the file
         * and loads back as "".
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                        .put("description", item.description).put("type", item.type));
            }
            return new JSONObject().put("id", p.id).put("name", p.name)
                    .put("description", p.description).put("version", p.version)
                    .put("category", p.category).put("modified", p.modified)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Only id and tracks are required; other fields fall back to "" when absent.
            Playlist p = new Playlist(json.getString("id"), json.optString("name"));
            p.description = json.optString("description");
            p.version = json.optString("version");
            p.category = json.optString("category");
            p.modified = json.optString("modified");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem();
                // A track without a path makes the whole file fail to load.
                item.path = track.getString("path");
                item.title = track.optString("title");
                item.description = track.optString("description");
                item.type = track.optString("type");
                p.tracks.add(item);
            }
            return p;
        }
    }

    /**
     * Builds a playlist from parallel string arrays, one track per file. A title, description or
     * type missing past its array's end stays empty.
     */
    public static class PlaylistExpander {
        private enum State { STARTED, RUNNING, DONE, CANCELLED }

        String description = "";
        String version = "";
        String category = "";
        String modified = "";
        private final Playlist playlist;
        /**
         * Volatile so the loop in expand sees a cancel from another thread.
         */
        private volatile State state = State.STARTED;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Returns this so build can follow directly.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            setState(State.RUNNING);
            // Cancel is checked before each track; tracks added so far stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.path = files[i];
                // Example: three files and one title give tracks two and three an empty title.
                item.title = i < titles.length ? titles[i] : "";
                item.description = i < descriptions.length ? descriptions[i] : "";
                item.type = i < trackTypes.length ? trackTypes[i] : "";
                playlist.tracks.add(item);
            }
            // setState keeps CANCELLED, so a cancel during the loop survives this.
            setState(State.DONE);
            return this;
        }

        /** Returns null when the expansion was cancelled. */
        Playlist build() {
            // A cancel after expand also yields null, even with every track added.
            if (isCancelled()) {
                return null;
            }
            // Metadata is copied here, so it may be set before or after expand.
            playlist.description = description;
            playlist.version = version;
            playlist.category = category;
            playlist.modified = modified;
            return playlist;
        }

        /**
         * Synchronized with setState, so a cancel cannot be lost between its check and its write.
         */
        synchronized void cancel() {
            state = State.CANCELLED;
        }

        /**
         * STARTED only until expand runs; a cancel before that goes straight to CANCELLED.
         */
        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private synchronized void setState(State next) {
            if (!isCancelled()) {
                state = next;
            }
        }
    }
}
