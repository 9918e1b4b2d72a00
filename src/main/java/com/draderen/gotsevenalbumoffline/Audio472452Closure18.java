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
        Audio472452.access$5300(this.owner);
        Audio472452.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio472452.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
