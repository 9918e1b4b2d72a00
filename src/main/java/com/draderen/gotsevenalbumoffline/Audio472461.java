package com.draderen.gotsevenalbumoffline;

import android.content.Intent;

/** The screen of the album "Present: You" */
public class Audio472461 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String lastErrorFilename;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
    boolean showingTrackInfo;

    public Audio472461() {
        super("Audio472461", Audio472461_PlaylistManager.getActionPrefix(), "com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.", Audio472461_PlaylistManager.class,
                R.string.album_472461_title, R.string.album_472461_year, R.array.album_472461_files,
                R.array.album_472461_titles, R.array.album_472461_descriptions, R.array.album_472461_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio472461 owner, final AudioItem item, final LoadResult loadResult) {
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

    static void clearTrackInfoRequest(final Audio472461 owner) {
        owner.endTrackInfoRequest();
    }

    @Override
    Intent createLoadIntent(final String playlistFileName) {
        return Audio472461_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultLoader.DialogCallback createLoadCallback(final AudioItem item) {
        return new Audio472461Closure16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
        return new Audio472461Closure17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(final AudioItem item) {
        return new Audio472461Closure18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audio472461Closure19(this);
    }
}
