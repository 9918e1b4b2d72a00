package com.draderen.gotsevenalbumoffline;

import android.content.Intent;

/** The screen of the album "Flight Log: Turbulence" */
public class Audio472455 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String trackListError;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFileName;
    boolean showingTrackInfo;

    public Audio472455() {
        super("Audio472455", Audio472455_PlaylistManager.getActionPrefix(), "com.example.gotsevenalbumoffline.PlaylistManager.extra.", Audio472455_PlaylistManager.class,
                R.string.album_472455_title, R.string.album_472455_year, R.array.album_472455_files,
                R.array.album_472455_titles, R.array.album_472455_descriptions, R.array.album_472455_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio472455 owner, final AudioItem item, final LoadResult loadResult) {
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
        return new Audio472455Closure16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
        return new Audio472455Closure17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(final AudioItem item) {
        return new Audio472455Closure18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audio472455Closure19(this);
    }
}
