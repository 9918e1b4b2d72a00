package com.draderen.gotsevenalbumoffline;

import android.content.Intent;

/** The screen of the album "7 for 7" */
public class Audio472457 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String statusMessage;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
    boolean trackInfoLoaded;

    public Audio472457() {
        super("Audio472457", Audio472457_PlaylistManager.getKeyPrefix(), "com.draderen.gotsevenalbumoffline.PlaylistManager.extra.", Audio472457_PlaylistManager.class,
                R.string.album_472457_title, R.string.album_472457_year, R.array.album_472457_files,
                R.array.album_472457_titles, R.array.album_472457_descriptions, R.array.album_472457_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio472457 owner, final AudioItem item, final LoadResult loadResult) {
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
        return new Audio472457Closure16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
        return new Audio472457Closure17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(final AudioItem item) {
        return new Audio472457Closure18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audio472457Closure19(this);
    }
}
