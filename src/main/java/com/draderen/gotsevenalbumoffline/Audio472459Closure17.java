package com.draderen.gotsevenalbumoffline;

final class Audio472459Closure17 implements TrackInfoCallback {
    final Audio472459 outer;
    final AudioItem item;

    Audio472459Closure17(final Audio472459 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio472459.removeTrackInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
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
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.location;
        Audio472459.buildTrackInfoText(this.outer);
        this.outer.trackInfoShown = true;
        Audio472459.clearTrackInfoRequest(this.outer);
        this.outer.showDialog(2);
    }
}
