/*
 * Album screen that joins the base list screen to its playlist manager through static calls.
 * Failing load statuses are stored in statusMessage and shown by the base class when a load gives
 * no file. Track info joins the item's title, the artist, album and genre tags, and the item's
 * location. Genre takes the place the other screens give to year. Dialog 2 is removed and shown
 * again so it uses the rebuilt text.
 */
package com.draderen.gotsevenalbumoffline;

import android.content.Intent;
import android.widget.Toast;

/** The screen of the album "7 for 7" */
public class Audio472457 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String statusMessage;
    /**
     * Joined in this order into dialog 2's text. Genre comes from the tags, and the comment is
     * always set empty.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
    boolean trackInfoLoaded;

    public Audio472457() {
        // The manager's key prefix serves as the action prefix; the extras use the literal prefix
        // given here.
        super("Audio472457", Audio472457_PlaylistManager.getKeyPrefix(), "com.draderen.gotsevenalbumoffline.PlaylistManager.extra.", Audio472457_PlaylistManager.class,
                R.string.album_472457_title, R.string.album_472457_year, R.array.album_472457_files,
                R.array.album_472457_titles, R.array.album_472457_descriptions, R.array.album_472457_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio472457 owner, final AudioItem item, final LoadResult loadResult) {
        // The message is the last one from a failing status, or null if none has arrived.
        owner.playOrShowError(loadResult, owner.statusMessage);
    }

    /** build dialog 2's text from the track's fields */
    static void buildTrackInfoText(final Audio472457 owner) {
        owner.setTrackInfoText(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.trackComment, owner.trackLocation);
    }

    /** remove the earlier dialog 2 so that it is built anew */
    static void removeTrackInfoDialog(final Audio472457 owner) {
        owner.removeDialog(2);
    }

    static void clearTrackInfoRequest(final Audio472457 owner) {
        owner.endTrackInfoRequest();
    }

    /**
     * This and the next two overrides forward to static methods of this album's playlist manager.
     */
    @Override
    Intent createLoadIntent(final String playlistFileName) {
        return Audio472457_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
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
     * One per tap; it records failing status messages and passes the final result to
     * onTrackLoaded.
     */
    static final class LoadCallback implements ResultLoader.DialogCallback {
        final Audio472457 activity;
        final AudioItem item;

        LoadCallback(Audio472457 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            Audio472457.onTrackLoaded(this.activity, this.item, loadResult);
        }

        @Override
        public final void onStatus(String message, int status) {
            // The two failing statuses store the message; they fall through into the empty
            // default, which changes nothing more.
            switch(status) {
                case ResultLoader.STATUS_NO_NETWORK:
                case ResultLoader.STATUS_FAILED:
                    this.activity.statusMessage = message;
                default:
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audio472457 activity;
        final AudioItem item;

        ShowTrackInfo(Audio472457 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Removes the progress dialog and the earlier info dialog before the fields are
            // refilled.
            this.activity.removeDialog(3);
            Audio472457.removeTrackInfoDialog(this.activity);
            this.activity.trackTitle = this.item.title;
            // A null tag result gives empty artist, album and genre, which setTrackInfoText leaves
            // out.
            if(trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackGenre = trackInfo.genre;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }

            this.activity.trackComment = "";
            // The item's location is the last line of the info text.
            this.activity.trackLocation = this.item.location;
            Audio472457.buildTrackInfoText(this.activity);
            this.activity.trackInfoLoaded = true;
            // The request thread reference is cleared before dialog 2 is shown.
            Audio472457.clearTrackInfoRequest(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class ShowTrackInfoNotDownloaded implements Runnable {
        final Audio472457 activity;
        final AudioItem item;

        ShowTrackInfoNotDownloaded(Audio472457 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Audio472457.removeTrackInfoDialog(this.activity);
            Audio472457.clearTrackInfoRequest(this.activity);
            // Without tags, only the title and location can appear in the text.
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackComment = "";
            this.activity.trackLocation = this.item.location;
            Audio472457.buildTrackInfoText(this.activity);
            this.activity.trackInfoLoaded = true;
            this.activity.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {
        final Audio472457 activity;

        ShowTrackInfoError(Audio472457 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed; earlier fields and any built info dialog are
            // kept.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
