/*
 * Holds a playlist's tracks and its string properties, with two helpers that fill one.
 * PlaylistFile saves a playlist as JSON in the app's private files and loads it back.
 * PlaylistExpander builds one from parallel arrays. Each helper has a volatile state that another
 * thread can set to cancel, and the worker checks it between chunks or tracks. A cancelled
 * PlaylistFile keeps the playlist it held before, while a cancelled expander keeps the tracks it
 * had already added. readWhole and writeWhole do the byte I/O; writeWhole writes through a
 * temporary file and a rename so that a failed save leaves the previous file.
 */
package com.teldedor.lagust12;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A named list of tracks, with the properties the playlist managers carry from one playlist to the
 * next.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * The list is mutable and shared: PlaylistExpander appends to it directly.
     */
    public final List<AudioItem> items = new ArrayList<>();
    /**
     * These properties are null when absent; save leaves out null ones, because org.json's put
     * with a null value removes the key, and load then reads them back as null.
     */
    public String trackSource;
    public String trackFolder;
    public String trackFormat;
    public String trackOptions;
    public String thumbnail;
    public String metadata;
    public String artwork;
    public String details;
    public String description;
    public String author;
    public String category;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or writes one to, a file private to the app, as JSON stamped with the
     * time of saving. loadState may be set to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistFile {
        /**
         * A load normally goes IDLE, LOADING, PARSING, then LOADED or FAILED; CANCELLED comes only
         * from outside.
         */
        public enum LoadState { IDLE, LOADING, PARSING, LOADED, FAILED, CANCELLED }

        /**
         * volatile, so a cancel set on another thread is seen by the checks inside load.
         */
        public volatile LoadState loadState = LoadState.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor or by a successful load and returned by toPlaylist; save
         * dereferences it, so save needs one.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, content that is not a
         * playlist leaves the file FAILED, and a cancel leaves it CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            loadState = LoadState.LOADING;
            // readWhole returns null only when it was cancelled.
            String text = readWhole(context, filename, this::isCancelled);
            // On cancel it returns leaving the state CANCELLED, with playlist and timestamp
            // unchanged.
            if (text == null || isCancelled()) {
                return;
            }
            loadState = LoadState.PARSING;
            try {
                JSONObject json = new JSONObject(text);
                // "id" is required, and getString throws JSONException when it is missing, which
                // sets FAILED; "name" is optional.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.trackSource = json.optString("trackSource", null);
                loaded.trackFolder = json.optString("trackFolder", null);
                loaded.trackFormat = json.optString("trackFormat", null);
                loaded.trackOptions = json.optString("trackOptions", null);
                loaded.thumbnail = json.optString("thumbnail", null);
                loaded.metadata = json.optString("metadata", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.details = json.optString("details", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                // "items" and each entry in it must be JSON objects, or the load fails.
                JSONArray tracks = json.getJSONArray("items");
                // A cancel stops the loop, and the partly built playlist is dropped because it is
                // published only further down.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.path = track.optString("path", null);
                    item.description = track.optString("description", null);
                    item.type = track.optString("type", null);
                    loaded.items.add(item);
                }
                if (isCancelled()) {
                    return;
                }
                // "timestamp" is required and is read only after every track, so a file without it
                // fails after the track loop and changes nothing.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                loadState = LoadState.LOADED;
            } catch (JSONException e) {
                // FAILED keeps the previous playlist and timestamp.
                e.printStackTrace();
                loadState = LoadState.FAILED;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the time of saving; the old file stays until the new one is whole.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("trackSource", playlist.trackSource);
                json.put("trackFolder", playlist.trackFolder);
                json.put("trackFormat", playlist.trackFormat);
                json.put("trackOptions", playlist.trackOptions);
                json.put("thumbnail", playlist.thumbnail);
                json.put("metadata", playlist.metadata);
                json.put("artwork", playlist.artwork);
                json.put("details", playlist.details);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("items", tracks);
                // The saved time is taken just before writing and goes into the file, so a later
                // load restores the same value.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // getFileStreamPath points into the same private directory that openFileInput
                // reads, and the UTF-8 here matches readWhole's decoding.
                writeWhole(context.getFileStreamPath(filename), json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSONException is wrapped, so callers handle only IOException.
                throw new IOException(e);
            }
        }

        public boolean isLoading() {
            return loadState == LoadState.LOADING;
        }

        public boolean isParsing() {
            return loadState == LoadState.PARSING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return loadState == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     * cancel() stops it between two tracks.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Goes PENDING, RUNNING, DONE; cancel() can move it to CANCELLED at any point.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // expand runs at most once: a second call, or a call after cancel(), returns without
            // adding anything.
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            // files.length drives the loop, so titles, descriptions and trackTypes need at least
            // that many entries or an ArrayIndexOutOfBoundsException stops it partway.
            for (int i = 0; i < files.length; i++) {
                // Checked before each track: a cancel after 2 of 5 tracks leaves 2 items and the
                // state CANCELLED.
                if (isCancelled()) {
                    return this;
                }
                AudioItem item = new AudioItem();
                item.path = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                items.add(item);
            }
            // A cancel that lands after the last track is kept rather than overwritten with DONE.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Returns this expander itself, so later changes to its items show in the result.
         */
        public Playlist build() {
            return this;
        }

        /**
         * Sets CANCELLED even after DONE, so isCancelled can become true after a full expansion.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads the app's private file name as UTF-8 text; null once cancelled says so. A missing
     * file throws FileNotFoundException.
     */
    static String readWhole(Context context, String name, BooleanSupplier cancelled) throws IOException {
        // The whole file is held in memory until it is decoded.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the file; with a non-empty buffer it never returns 0.
            while ((count = in.read(buffer)) > 0) {
                // Checked after each read of up to 8192 bytes, and the bytes already read are
                // dropped.
                if (cancelled.getAsBoolean()) {
                    return null;
                }
                bytes.write(buffer, 0, count);
            }
        }
        // Decoding only once at the end keeps a multi-byte UTF-8 character that is split across
        // two reads intact.
        return bytes.toString("UTF-8");
    }

    /**
     * Writes the bytes beside the file first and moves them into place, so a failed write leaves
     * the old file.
     */
    static void writeWhole(File file, byte[] data) throws IOException {
        // The temporary file sits in the same directory as the target, so renameTo moves it within
        // one file system.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        }
        // When the rename fails, the temporary copy is removed and the old file is left as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }
}
