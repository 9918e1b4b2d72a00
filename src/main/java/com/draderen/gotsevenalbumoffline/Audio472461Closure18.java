package com.draderen.gotsevenalbumoffline;

final class Audio472461Closure18 implements Runnable {
    final Audio472461 owner;
    final AudioItem item;

    Audio472461Closure18(Audio472461 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio472461.removeTrackInfoDialog(owner);
        Audio472461.clearTrackInfoRequest(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audio472461.buildTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
