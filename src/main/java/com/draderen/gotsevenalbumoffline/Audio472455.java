/*
 * Album screen that links the base list screen to its playlist manager by static calls. Failing
 * load statuses are kept in trackListError and shown by the base class if a load yields no file.
 * For track info, the item's title is joined with the artist, album and year tags and then the
 * item's location, instead of a description. Dialog 2 is removed and shown again so it is rebuilt
 * from the new text.
 */
package com.draderen.gotsevenalbumoffline;

import android.content.Intent;
import android.widget.Toast;

/** The screen of the album "Flight Log: Turbulence" */
public class Audio472455 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String trackListError;
    /**
     * Joined in this order into dialog 2's text. infoFileName holds the item's location, and
     * infoComment is always set empty.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFileName;
    boolean showingTrackInfo;

    public Audio472455() {
        // The manager's action prefix is passed as actionPrefix; the extra prefix is a literal
        // here.
        super("Audio472455", Audio472455_PlaylistManager.getActionPrefix(), "com.example.gotsevenalbumoffline.PlaylistManager.extra.", Audio472455_PlaylistManager.class,
                R.string.album_472455_title, R.string.album_472455_year, R.array.album_472455_files,
                R.array.album_472455_titles, R.array.album_472455_descriptions, R.array.album_472455_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio472455 owner, final AudioItem item, final LoadResult loadResult) {
        // The stored message is the last one from a no-network or failed status, or null if none
        // came.
        owner.playOrShowError(loadResult, owner.trackListError);
    }

    /** build dialog 2's text from the track's fields */
    static void buildTrackInfoText(final Audio472455 owner) {
        owner.setTrackInfoText(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoYear, owner.infoComment, owner.infoFileName);
    }

    /** remove the earlier dialog 2 so that it is built anew */
    static void removeTrackInfoDialog(final Audio472455 owner) {
        owner.removeDialog(2);
    }

    static void clearTrackInfoRequest(final Audio472455 owner) {
        owner.endTrackInfoRequest();
    }

    /**
     * The following three overrides forward to static methods of this album's playlist manager.
     */
    @Override
    Intent createLoadIntent(final String playlistFileName) {
        return Audio472455_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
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
     * Made for each tap; it keeps failing status messages and sends the final result to
     * onTrackLoaded.
     */
    static final class LoadCallback
        implements ResultLoader.DialogCallback {

        final Audio472455 outer;
        final AudioItem item;

        LoadCallback(Audio472455 audio472455, AudioItem audioitem) {
            outer = audio472455;
            item = audioitem;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            Audio472455.onTrackLoaded(outer, item, loadResult);
        }

        @Override
        public final void onStatus(String message, int status) {
            // Only the two failing statuses store the message; any other status falls outside the
            // switch and changes nothing.
            switch (status) {
            case ResultLoader.STATUS_NO_NETWORK:
            case ResultLoader.STATUS_FAILED:
                outer.trackListError = message;
                break;
            }
        }
    }

    static final class ShowTrackInfo
        implements TrackInfoCallback {

        final Audio472455 outer;
        final AudioItem item;

        ShowTrackInfo(Audio472455 audio472455, AudioItem audioitem) {
            outer = audio472455;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // Removes the progress dialog and the previous info dialog before refilling the
            // fields.
            outer.removeDialog(3);
            Audio472455.removeTrackInfoDialog(outer);
            outer.infoTitle = item.title;
            // A null tag result gives empty artist, album and year, which the joined text skips.
            if (trackinfo != null) {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoYear = trackinfo.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            // The item's location is shown as the last line, where the other screens show the
            // description.
            outer.infoFileName = item.location;
            Audio472455.buildTrackInfoText(outer);
            outer.showingTrackInfo = true;
            // The request thread is cleared before dialog 2 is shown.
            Audio472455.clearTrackInfoRequest(outer);
            outer.showDialog(2);
        }
    }

    static final class ShowTrackInfoNotDownloaded
        implements Runnable {

        final Audio472455 outer;
        final AudioItem item;

        ShowTrackInfoNotDownloaded(Audio472455 audio472455, AudioItem audioitem) {
            outer = audio472455;
            item = audioitem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audio472455.removeTrackInfoDialog(outer);
            Audio472455.clearTrackInfoRequest(outer);
            // No tags are read, so only the title and location can appear.
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoFileName = item.location;
            Audio472455.buildTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    static final class ShowTrackInfoError
        implements Runnable {

        final Audio472455 outer;

        ShowTrackInfoError(Audio472455 audio472455) {
            outer = audio472455;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed; the fields and any earlier info dialog stay as
            // they were.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
