/*
 * Screen for one album that gives the shared album base class its resources and playlist manager,
 * and builds the callbacks it uses to load a track and to show track info. A load callback stores
 * the message of a failed or offline status in lastErrorMessage, and onTrackLoaded passes that
 * message to playOrShowError together with the result. The info callbacks remove dialogs 3 and 2,
 * fill the six info fields, build the text and set trackInfoShown. They then end the info request
 * and show dialog 2; the error runnable only removes dialog 3 and shows a long toast.
 */
package com.draderen.gotsevenalbumoffline;

import android.content.Intent;
import android.widget.Toast;

/** The screen of the album "Eyes On You" */
public class Audio472459 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String lastErrorMessage;
    /**
     * Filled by ShowTrackInfo or ShowTrackInfoNotDownloaded and read all at once by
     * buildTrackInfoText; they keep the last track's values until the next fill.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    /**
     * Set true by both info callbacks just before showDialog(2); nothing in this class sets it
     * back to false.
     */
    boolean trackInfoShown;

    public Audio472459() {
        // Hands the base class the screen name, the manager's action prefix, an extra-name prefix,
        // the manager class and the resource ids for title, year, files, titles, descriptions and
        // track types.
        super("Audio472459", Audio472459_PlaylistManager.actionPrefix(), "com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.", Audio472459_PlaylistManager.class,
                R.string.album_472459_title, R.string.album_472459_year, R.array.album_472459_files,
                R.array.album_472459_titles, R.array.album_472459_descriptions, R.array.album_472459_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio472459 owner, final AudioItem item, final LoadResult loadResult) {
        // The stored message is not reset here, so it is null if no failure status came, or the
        // message of the last failure seen by any load callback of this screen.
        owner.playOrShowError(loadResult, owner.lastErrorMessage);
    }

    /** build dialog 2's text from the track's fields */
    static void buildTrackInfoText(final Audio472459 owner) {
        owner.setTrackInfoText(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoPath);
    }

    /** remove the earlier dialog 2 so that it is built anew */
    static void removeTrackInfoDialog(final Audio472459 owner) {
        owner.removeDialog(2);
    }

    /**
     * Both info callbacks call this before showDialog(2).
     */
    static void clearTrackInfoRequest(final Audio472459 owner) {
        owner.endTrackInfoRequest();
    }

    @Override
    Intent createLoadIntent(final String playlistFileName) {
        // The playlist manager class builds the intent, so the base class needs no knowledge of
        // which manager serves this album.
        return Audio472459_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist currentPlaylist() {
        // The current playlist is held by the manager class through static calls, not by this
        // activity.
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultLoader.DialogCallback createLoadCallback(final AudioItem item) {
        // Each load gets its own callback, bound to this activity and the requested item.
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
        final Audio472459 outer;
        final AudioItem item;

        LoadCallback(final Audio472459 audioActivity, final AudioItem audioItem) {
            this.outer = audioActivity;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(final LoadResult loadResult) {
            Audio472459.onTrackLoaded(this.outer, this.item, loadResult);
        }

        @Override
        public final void onStatus(final String message, final int status) {
            // Only the no-network and failed statuses store the message; every other status is
            // ignored. The default case comes first but breaks, so it never falls into the storing
            // case.
            switch (status) {
                default: {
                    break;
                }
                case ResultLoader.STATUS_NO_NETWORK:
                case ResultLoader.STATUS_FAILED: {
                    this.outer.lastErrorMessage = message;
                }
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audio472459 outer;
        final AudioItem item;

        ShowTrackInfo(final Audio472459 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Removing dialogs 3 and 2 first makes showDialog(2) create dialog 2 anew with the
            // text built below, rather than reuse the earlier one.
            this.outer.removeDialog(3);
            Audio472459.removeTrackInfoDialog(this.outer);
            this.outer.infoTitle = this.item.title;
            // With no TrackInfo, artist, album and genre show blank; the title and location still
            // come from the item.
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            }
            else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // The comment line is always blank on this screen.
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.location;
            Audio472459.buildTrackInfoText(this.outer);
            this.outer.trackInfoShown = true;
            // Here the request ends after the fields are filled; ShowTrackInfoNotDownloaded ends
            // it before filling them.
            Audio472459.clearTrackInfoRequest(this.outer);
            this.outer.showDialog(2);
        }
    }

    static final class ShowTrackInfoNotDownloaded implements Runnable {
        final Audio472459 outer;
        final AudioItem item;

        ShowTrackInfoNotDownloaded(final Audio472459 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Behaves like ShowTrackInfo given a null TrackInfo, so the dialog shows only the
            // title and location.
            this.outer.removeDialog(3);
            Audio472459.removeTrackInfoDialog(this.outer);
            Audio472459.clearTrackInfoRequest(this.outer);
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoPath = this.item.location;
            Audio472459.buildTrackInfoText(this.outer);
            this.outer.trackInfoShown = true;
            this.outer.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {
        final Audio472459 outer;

        ShowTrackInfoError(final Audio472459 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The info fields, dialog 2 and trackInfoShown are left as they were; only dialog 3
            // goes away.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
