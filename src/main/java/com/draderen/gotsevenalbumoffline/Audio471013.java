/*
 * Album screen that ties the base list screen to its own playlist manager through static calls.
 * Load failures store the status message in errorMessage, which the base class shows when a load
 * yields no file. Track info is gathered into six fields: the item's title and description, plus
 * artist, album and year from the tags when the file was read. They are joined into dialog 2's
 * text, and the old dialog is removed so the new text is shown.
 */
package com.draderen.gotsevenalbumoffline;

import android.content.Intent;
import android.widget.Toast;

/** The screen of the album "Just Right" */
public class Audio471013 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String errorMessage;
    /**
     * Joined in this order into dialog 2's text. Each info path sets the comment to empty, so it
     * never appears.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;
    boolean trackInfoReady;

    public Audio471013() {
        // The manager's name prefix serves as the action prefix; the extra prefix is given as a
        // literal.
        super("Audio471013", Audio471013_PlaylistManager.getNamePrefix(), "com.draderen.gotsevenalbumoffline.PlaylistManager.extra.", Audio471013_PlaylistManager.class,
                R.string.album_471013_title, R.string.album_471013_year, R.array.album_471013_files,
                R.array.album_471013_titles, R.array.album_471013_descriptions, R.array.album_471013_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio471013 owner, final AudioItem item, final LoadResult loadResult) {
        // Passes the message stored by the last failing status; if no such status was reported, it
        // is null.
        owner.playOrShowError(loadResult, owner.errorMessage);
    }

    /** build dialog 2's text from the track's fields */
    static void buildTrackInfoText(final Audio471013 owner) {
        owner.setTrackInfoText(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackYear, owner.trackComment, owner.trackDescription);
    }

    /** remove the earlier dialog 2 so that it is built anew */
    static void removeTrackInfoDialog(final Audio471013 owner) {
        owner.removeDialog(2);
    }

    static void clearTrackInfoRequest(final Audio471013 owner) {
        owner.endTrackInfoRequest();
    }

    /**
     * This override and the two playlist overrides below delegate to static methods of this
     * album's playlist manager.
     */
    @Override
    Intent createLoadIntent(final String playlistFileName) {
        return Audio471013_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultLoader.DialogCallback createLoadCallback(final AudioItem item) {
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

    /**
     * Created for each tap. It records failing status messages on the screen and hands the final
     * result to onTrackLoaded.
     */
    static final class LoadCallback implements ResultLoader.DialogCallback {
        final Audio471013 owner;
        final AudioItem item;

        LoadCallback(final Audio471013 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onLoaded(final LoadResult loadResult) {
            Audio471013.onTrackLoaded(this.owner, this.item, loadResult);
        }

        @Override
        public void onStatus(final String message, final int status) {
            // Only no-network and failed statuses overwrite the stored message; other statuses
            // leave it as it was.
            if (status == ResultLoader.STATUS_NO_NETWORK || status == ResultLoader.STATUS_FAILED) {
                this.owner.errorMessage = message;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audio471013 owner;
        final AudioItem item;

        ShowTrackInfo(final Audio471013 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            // Removes the progress dialog and the earlier info dialog before the fields are
            // refilled.
            this.owner.removeDialog(3);
            Audio471013.removeTrackInfoDialog(this.owner);
            this.owner.trackTitle = this.item.title;
            // A null tag result gives empty artist, album and year, which setTrackInfoText then
            // skips.
            if (trackInfo != null) {
                this.owner.trackArtist = trackInfo.artist;
                this.owner.trackAlbum = trackInfo.album;
                this.owner.trackYear = trackInfo.year;
            }
            else {
                this.owner.trackArtist = "";
                this.owner.trackAlbum = "";
                this.owner.trackYear = "";
            }
            this.owner.trackComment = "";
            this.owner.trackDescription = this.item.description;
            Audio471013.buildTrackInfoText(this.owner);
            this.owner.trackInfoReady = true;
            // The thread reference is cleared before the dialog is shown.
            Audio471013.clearTrackInfoRequest(this.owner);
            this.owner.showDialog(2);
        }
    }

    static final class ShowTrackInfoNotDownloaded implements Runnable {
        final Audio471013 owner;
        final AudioItem item;

        ShowTrackInfoNotDownloaded(final Audio471013 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void run() {
            // Tags are not read here, so only the item's title and description can reach the
            // dialog text.
            this.owner.removeDialog(3);
            Audio471013.removeTrackInfoDialog(this.owner);
            Audio471013.clearTrackInfoRequest(this.owner);
            this.owner.trackTitle = this.item.title;
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
            this.owner.trackComment = "";
            this.owner.trackDescription = this.item.description;
            Audio471013.buildTrackInfoText(this.owner);
            this.owner.trackInfoReady = true;
            this.owner.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {
        final Audio471013 owner;

        ShowTrackInfoError(final Audio471013 owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Only the progress dialog is removed; the fields and any earlier info dialog stay
            // unchanged.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
