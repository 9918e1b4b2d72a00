package com.draderen.gotsevenalbumoffline;

import android.content.Intent;

/** The screen of the album "Eyes On You" */
public class Audio472459 extends AlbumActivity {
    /** the track whose file could not be loaded */
    String lastErrorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean trackInfoShown;

    public Audio472459() {
        super("Audio472459", Audio472459_PlaylistManager.actionPrefix(), "com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.", Audio472459_PlaylistManager.class,
                R.string.album_472459_title, R.string.album_472459_year, R.array.album_472459_files,
                R.array.album_472459_titles, R.array.album_472459_descriptions, R.array.album_472459_track_types);
    }

    /** play the loaded track, or show the error stored for it */
    static void onTrackLoaded(final Audio472459 owner, final AudioItem item, final LoadResult loadResult) {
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

    static void clearTrackInfoRequest(final Audio472459 owner) {
        owner.endTrackInfoRequest();
    }

    @Override
    Intent createLoadIntent(final String playlistFileName) {
        return Audio472459_PlaylistManager.createLoadIntent(this, playlistFileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultLoader.DialogCallback createLoadCallback(final AudioItem item) {
        return new Audio472459Closure16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
        return new Audio472459Closure17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(final AudioItem item) {
        return new Audio472459Closure18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audio472459Closure19(this);
    }
}
