package com.draderen.gotsevenalbumoffline;

final class Audio471013Closure18 implements Runnable {
    final Audio471013 owner;
    final AudioItem item;

    Audio471013Closure18(final Audio471013 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Audio471013.removeTrackInfoDialog(this.owner);
        Audio471013.clearTrackInfoRequest(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio471013.buildTrackInfoText(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
