/*
 * Album screen that plugs its resources and playlist manager into the shared album base class and
 * supplies the callbacks for loading a track and showing its info. A load callback saves the first
 * argument of a no-network or failed status in lastErrorFilename, and onTrackLoaded hands that
 * value with the load result to playOrShowError. The info callbacks clear dialogs 3 and 2, fill
 * the info fields, build the text, set showingTrackInfo, end the request and show dialog 2. On an
 * info error only dialog 3 is removed and a long toast appears.
 */
package com.draderen.gotsevenalbumoffline;

import android.content.Intent;
import android.widget.Toast;

/** The screen of the album "Present: You" */
public class Audio472461 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String lastErrorFilename;
    /**
     * Written together by the two info callbacks and read together by buildTrackInfoText; the
     * values persist until the next info request fills them.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
    /**
     * Set to true by both info callbacks before dialog 2 appears; never set false in this class.
     */
    boolean showingTrackInfo;

    public Audio472461() {
        // Passes the screen name, action prefix, extra-name prefix, manager class and the album's
        // string and array resource ids up to the base class.
        super("Audio472461", Audio472461_PlaylistManager.getActionPrefix(), "com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.", Audio472461_PlaylistManager.class,
                R.string.album_472461_title, R.string.album_472461_year, R.array.album_472461_files,
                R.array.album_472461_titles, R.array.album_472461_descriptions, R.array.album_472461_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio472461 owner, final AudioItem item, final LoadResult loadResult) {
        // lastErrorFilename is never cleared here, so it holds null or the value from the most
        // recent failure status of any load.
        owner.playOrShowError(loadResult, owner.lastErrorFilename);
    }

    /** build dialog 2's text from the track's fields */
    static void buildTrackInfoText(final Audio472461 owner) {
        owner.setTrackInfoText(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoLocation);
    }

    /** remove the earlier dialog 2 so that it is built anew */
    static void removeTrackInfoDialog(final Audio472461 owner) {
        owner.removeDialog(2);
    }

    /**
     * Called by both info callbacks before showDialog(2).
     */
    static void clearTrackInfoRequest(final Audio472461 owner) {
        owner.endTrackInfoRequest();
    }

    @Override
    Intent createLoadIntent(final String playlistFileName) {
        // Delegates to the static manager, which owns intent creation for this album's playlists.
        return Audio472461_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist lives in the manager class's static state, not in the activity.
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultLoader.DialogCallback createLoadCallback(final AudioItem item) {
        // A new callback per load, tied to this activity and the item.
        return new LoadCallback(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
        return new ShowTrackInfo(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(final AudioItem item) {
        return new ShowTrackInfoNotDownloaded(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new ShowTrackInfoError(this);
    }

    static final class LoadCallback implements ResultLoader.DialogCallback {
        final Audio472461 owner;
        final AudioItem item;

        LoadCallback(Audio472461 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            Audio472461.onTrackLoaded(owner, item, loadResult);
        }

        @Override
        public final void onStatus(String filename, int error) {
            // Any other status value leaves the stored filename unchanged.
            if (error == ResultLoader.STATUS_NO_NETWORK || error == ResultLoader.STATUS_FAILED) {
                owner.lastErrorFilename = filename;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audio472461 owner;
        final AudioItem item;

        ShowTrackInfo(Audio472461 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti) {
            // Dropping dialogs 3 and 2 first forces showDialog(2) to create dialog 2 again with
            // fresh text.
            owner.removeDialog(3);
            Audio472461.removeTrackInfoDialog(owner);
            owner.infoTitle = item.title;
            // A null TrackInfo leaves artist, album and genre blank; title and location come from
            // the item.
            if (ti != null) {
                owner.infoArtist = ti.artist;
                owner.infoAlbum = ti.album;
                owner.infoGenre = ti.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            // The comment field is always blank here.
            owner.infoComment = "";
            owner.infoLocation = item.location;
            Audio472461.buildTrackInfoText(owner);
            owner.showingTrackInfo = true;
            // The request ends after the fields are set, unlike ShowTrackInfoNotDownloaded, which
            // ends it first.
            Audio472461.clearTrackInfoRequest(owner);
            owner.showDialog(2);
        }
    }

    static final class ShowTrackInfoNotDownloaded implements Runnable {
        final Audio472461 owner;
        final AudioItem item;

        ShowTrackInfoNotDownloaded(Audio472461 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same result as ShowTrackInfo with null info: only title and location are shown.
            owner.removeDialog(3);
            Audio472461.removeTrackInfoDialog(owner);
            Audio472461.clearTrackInfoRequest(owner);
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoLocation = item.location;
            Audio472461.buildTrackInfoText(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {
        final Audio472461 owner;

        ShowTrackInfoError(Audio472461 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Leaves dialog 2, the info fields and showingTrackInfo untouched.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
