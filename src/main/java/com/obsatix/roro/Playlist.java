/*
 * Holds a playlist in memory and moves it through JSON. PlaylistStore writes the fields and tracks
 * to a private file with the save time and reads them back into its data object, which the
 * Playlist(PlaylistStore, Context) constructor turns into fields again. PlaylistExpander builds a
 * replacement Playlist from parallel string arrays plus settings the caller copies in first. Both
 * helpers keep a volatile flag that another thread can set to CANCELLED to stop them.
 */
package com.obsatix.roro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the playback settings and its tracks.
 */
public class Playlist {

    /**
     * Its four strings are saved under the keys file, title, description and trackType, and its
     * fields are final, so one Track can be shared between playlists.
     */
    public static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id;
    String name;
    boolean shuffle;
    int repeatMode;
    int startIndex;
    boolean autoPlay;
    final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Makes a playlist from a store that has loaded its file.
     */
    Playlist(PlaylistStore store, Context context) {
        JSONObject data = store.data;
        id = data.optString("id");
        name = data.optString("name");
        shuffle = data.optBoolean("shuffle");
        repeatMode = data.optInt("repeatMode");
        startIndex = data.optInt("startIndex");
        autoPlay = data.optBoolean("autoPlay");
        JSONArray array = data.optJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     */
    public static class PlaylistStore {

        enum PlaylistStoreFlag { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        volatile PlaylistStoreFlag flag = PlaylistStoreFlag.PENDING;
        /**
         * Save time in milliseconds, read from the file; loadPlaylist compares it with the current
         * time.
         */
        long timestamp;
        JSONObject data;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return flag == PlaylistStoreFlag.CANCELLED;
        }

        /**
         * Stops as soon as another thread sets the flag to CANCELLED; content that is no playlist
         * leaves the flag FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // A store cancelled before it starts never opens the file and leaves data null.
            if (isCancelled()) {
                return;
            }
            flag = PlaylistStoreFlag.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) > 0) {
                    // Checked after each read of up to 4096 chars, so cancelling stops within one
                    // buffer; the partial text is dropped and the flag stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            try {
                data = new JSONObject(text.toString());
                timestamp = data.getLong("timestamp");
                // Only probes that tracks is an array, so a file that lacks it or timestamp ends
                // FAILED rather than failing later in the constructor.
                data.getJSONArray("tracks");
                flag = PlaylistStoreFlag.DONE;
            } catch (JSONException e) {
                // data may already hold the parsed object here, so callers must test the flag, not
                // data.
                flag = PlaylistStoreFlag.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            // save never checks for CANCELLED; a flag set meanwhile is overwritten with DONE at
            // the end.
            flag = PlaylistStoreFlag.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                data = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("shuffle", playlist.shuffle).put("repeatMode", playlist.repeatMode)
                        .put("startIndex", playlist.startIndex).put("autoPlay", playlist.autoPlay)
                        .put("tracks", tracks).put("timestamp", System.currentTimeMillis());
            } catch (JSONException e) {
                flag = PlaylistStoreFlag.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file; an I/O failure throws with the flag left
            // RUNNING.
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(data.toString());
            }
            flag = PlaylistStoreFlag.DONE;
        }
    }

    /**
     * Builds a playlist with the given id and name from four parallel arrays, one track per file.
     */
    public static class PlaylistExpander {

        enum PlaylistExpanderFlag { PENDING, RUNNING, CANCELLED, DONE }

        volatile PlaylistExpanderFlag flag = PlaylistExpanderFlag.PENDING;
        /**
         * Settings the caller sets before build; they are copied unchanged into the new Playlist.
         */
        boolean shuffle;
        int repeatMode;
        int startIndex;
        boolean autoPlay;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            flag = PlaylistExpanderFlag.CANCELLED;
        }

        boolean isCancelled() {
            return flag == PlaylistExpanderFlag.CANCELLED;
        }

        /**
         * Arrays of different lengths give no tracks.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expand starts adds no tracks, so build gives null.
            if (isCancelled()) {
                return this;
            }
            flag = PlaylistExpanderFlag.RUNNING;
            // For example, three files with two titles add no tracks, and build then returns null.
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                // The loop stops at the first cancel it sees and keeps the tracks added so far,
                // but build checks the flag and returns null anyway.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            if (!isCancelled()) {
                flag = PlaylistExpanderFlag.DONE;
            }
            return this;
        }

        /**
         * Returns null when cancelled or when the arrays gave no tracks.
         */
        Playlist build() {
            if (isCancelled() || tracks.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.shuffle = shuffle;
            playlist.repeatMode = repeatMode;
            playlist.startIndex = startIndex;
            playlist.autoPlay = autoPlay;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
