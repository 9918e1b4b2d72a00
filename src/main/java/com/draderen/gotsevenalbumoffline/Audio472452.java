package com.draderen.gotsevenalbumoffline;

import android.content.Intent;

/** The screen of the album "Flight Log: Departure" */
public class Audio472452 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String errorMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;
    boolean trackInfoReady;

    public Audio472452() {
        super("Audio472452", Audio472452_PlaylistManager.getActionPrefix(), "com.sampledev.gotsevenalbumoffline.PlaylistManager.extra.", Audio472452_PlaylistManager.class,
                R.string.album_472452_title, R.string.album_472452_year, R.array.album_472452_files,
                R.array.album_472452_titles, R.array.album_472452_descriptions, R.array.album_472452_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio472452 owner, final AudioItem item, final LoadResult loadResult) {
        owner.playOrShowError(loadResult, owner.errorMessage);
    }

    /** build dialog 2's text from the track's fields */
    static void buildTrackInfoText(final Audio472452 owner) {
        owner.setTrackInfoText(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackYear, owner.trackComment, owner.trackDescription);
    }

    /** remove the earlier dialog 2 so that it is built anew */
    static void removeTrackInfoDialog(final Audio472452 owner) {
        owner.removeDialog(2);
    }

    static void clearTrackInfoRequest(final Audio472452 owner) {
        owner.endTrackInfoRequest();
    }

    @Override
    Intent createLoadIntent(final String playlistFileName) {
        return Audio472452_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ResultLoader.DialogCallback createLoadCallback(final AudioItem item) {
        return new Audio472452Closure16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
        return new Audio472452Closure17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(final AudioItem item) {
        return new Audio472452Closure18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audio472452Closure19(this);
    }
}
