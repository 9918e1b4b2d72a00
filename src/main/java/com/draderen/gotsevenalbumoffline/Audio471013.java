package com.draderen.gotsevenalbumoffline;

import android.content.Intent;

/** The screen of the album "Just Right" */
public class Audio471013 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String errorMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;
    boolean trackInfoReady;

    public Audio471013() {
        super("Audio471013", Audio471013_PlaylistManager.getNamePrefix(), "com.draderen.gotsevenalbumoffline.PlaylistManager.extra.", Audio471013_PlaylistManager.class,
                R.string.album_471013_title, R.string.album_471013_year, R.array.album_471013_files,
                R.array.album_471013_titles, R.array.album_471013_descriptions, R.array.album_471013_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio471013 owner, final AudioItem item, final LoadResult loadResult) {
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
        return new Audio471013Closure16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
        return new Audio471013Closure17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(final AudioItem item) {
        return new Audio471013Closure18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audio471013Closure19(this);
    }
}
