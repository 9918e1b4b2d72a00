/*
 * Holds an album's playlist: metadata strings plus four track arrays, where track i is files[i],
 * titles[i], descriptions[i] and trackTypes[i]. PlaylistLoader turns a playlist into one JSON
 * object stamped with the save time and writes it through PrivateFiles. It also parses such a file
 * back into a new Playlist. PlaylistExpander starts from an id and title, appends tracks to all
 * four arrays at once, and build() hands out a separate copy. Both helpers keep a volatile
 * LoaderState that another thread may set to CANCELLED; the running method polls it between steps
 * and leaves CANCELLED in place when it ends.
 */
package com.draderen.gotsevenalbumoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;

/** An album's playlist: its metadata and its tracks as four parallel arrays */
public class Playlist {
    public String id;
    public String title;
    /**
     * Metadata defaults to empty strings and the track arrays to empty arrays, so a playlist made
     * from an id and title alone has a value for every key that save writes and load later
     * requires.
     */
    public String description = "";
    public String artist = "";
    public String genre = "";
    public String artwork = "";
    public String album = "";
    public String year = "";
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Each array is cloned, so replacing or writing an element in the copy leaves the source's
     * arrays untouched; the strings themselves are shared, as String is immutable.
     */
    Playlist(Playlist other) {
        this(other.id, other.title);
        description = other.description;
        artist = other.artist;
        genre = other.genre;
        artwork = other.artwork;
        album = other.album;
        year = other.year;
        files = other.files.clone();
        titles = other.titles.clone();
        descriptions = other.descriptions.clone();
        trackTypes = other.trackTypes.clone();
    }

    /** Saves a playlist with its save time to an app-private file, and loads it back */
    static final class PlaylistLoader {
        /**
         * PENDING before the first call, RUNNING during load or save, then FINISHED, or FAILED
         * after an exception; CANCELLED is never overwritten by finish().
         */
        enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /** set to CANCELLED from another thread to stop the loader */
        volatile LoaderState state = LoaderState.PENDING;
        /** the time the loaded playlist was saved, in milliseconds */
        long timestamp;
        /**
         * Set by the one-argument constructor for save, or by a load that parsed every field; null
         * after the no-argument constructor until then.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** read the playlist saved in the file; FileNotFoundException when there is none */
        void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            try {
                String text = PrivateFiles.read(context, fileName);
                // Checked again after the file read, so a cancel during the read drops the text
                // and leaves playlist and timestamp as they were.
                if (isCancelled()) return;
                JSONObject json = new JSONObject(text);
                // getString and getJSONArray throw JSONException for a missing key, so a file
                // lacking any of the thirteen keys fails as a whole; the parsed Playlist is
                // assigned to the field only after every key was read, so a failure never leaves a
                // half-filled playlist.
                Playlist p = new Playlist(json.getString("id"), json.getString("title"));
                p.description = json.getString("description");
                p.artist = json.getString("artist");
                p.genre = json.getString("genre");
                p.artwork = json.getString("artwork");
                p.album = json.getString("album");
                p.year = json.getString("year");
                p.files = toArray(json.getJSONArray("files"));
                p.titles = toArray(json.getJSONArray("titles"));
                p.descriptions = toArray(json.getJSONArray("descriptions"));
                p.trackTypes = toArray(json.getJSONArray("trackTypes"));
                timestamp = json.getLong("timestamp");
                playlist = p;
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("unreadable playlist " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** the playlist that was loaded */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** write the playlist and the time of saving to the file; a save is not cancelled */
        void save(Context context, String fileName) throws IOException {
            // Unlike load, save does not check for a cancel first and replaces any earlier state
            // with RUNNING; a cancel that arrives while writing still survives finish().
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artist", playlist.artist)
                        .put("genre", playlist.genre)
                        .put("artwork", playlist.artwork)
                        .put("album", playlist.album)
                        .put("year", playlist.year)
                        .put("files", new JSONArray(playlist.files))
                        .put("titles", new JSONArray(playlist.titles))
                        .put("descriptions", new JSONArray(playlist.descriptions))
                        .put("trackTypes", new JSONArray(playlist.trackTypes));
                PrivateFiles.write(context, fileName, json.toString());
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("unwritable playlist " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private void finish() {
            if (!isCancelled()) state = LoaderState.FINISHED;
        }

        /**
         * Copies element by element; an empty JSON array gives a zero-length array, matching the
         * field defaults.
         */
        private static String[] toArray(JSONArray array) throws JSONException {
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }

    /** Builds a new playlist: the given metadata and its own tracks, then the tracks appended to it */
    static final class PlaylistExpander extends Playlist {
        /**
         * Its own state, separate from any PlaylistLoader's; only cancel() and the methods below
         * change it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** append the tracks, one at a time until cancelled */
        PlaylistExpander expand(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTrackTypes) {
            // Cancel is checked before any work and again in the loop condition, so a cancel stops
            // between tracks and all four arrays keep the same length. With two files and three
            // new tracks, a cancel after the first pass leaves each array at 3 instead of 5.
            // newTitles, newDescriptions and newTrackTypes must be at least as long as newFiles.
            if (isCancelled()) return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < newFiles.length && !isCancelled(); i++) {
                // Each append replaces the field with a new array one longer, so an array read
                // from this object earlier keeps its old length.
                files = append(files, newFiles[i]);
                titles = append(titles, newTitles[i]);
                descriptions = append(descriptions, newDescriptions[i]);
                trackTypes = append(trackTypes, newTrackTypes[i]);
            }
            return this;
        }

        /**
         * Returns a copy through the copy constructor even when cancelled, holding the tracks
         * appended so far; later expand calls change this expander, not the built playlist.
         */
        Playlist build() {
            if (!isCancelled()) state = PlaylistLoader.LoaderState.FINISHED;
            return new Playlist(this);
        }

        /**
         * Copies into an array one slot longer and fills the last slot: ["a", "b"] plus "c" gives
         * ["a", "b", "c"].
         */
        private static String[] append(String[] array, String element) {
            String[] longer = Arrays.copyOf(array, array.length + 1);
            longer[array.length] = element;
            return longer;
        }
    }
}
