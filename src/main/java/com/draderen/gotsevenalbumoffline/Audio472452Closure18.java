package com.draderen.gotsevenalbumoffline;

final class Audio472452Closure18 implements Runnable {
    final Audio472452 owner;
    final AudioItem item;

    Audio472452Closure18(final Audio472452 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Audio472452.removeTrackInfoDialog(this.owner);
        Audio472452.clearTrackInfoRequest(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio472452.buildTrackInfoText(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
