package com.draderen.gotsevenalbumoffline;

final class Audio472459Closure18 implements Runnable {
    final Audio472459 outer;
    final AudioItem item;

    Audio472459Closure18(final Audio472459 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio472459.removeTrackInfoDialog(this.outer);
        Audio472459.clearTrackInfoRequest(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.location;
        Audio472459.buildTrackInfoText(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
