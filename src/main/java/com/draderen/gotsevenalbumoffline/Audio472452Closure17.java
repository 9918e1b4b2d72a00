package com.draderen.gotsevenalbumoffline;

final class Audio472452Closure17 implements TrackInfoCallback {
    final Audio472452 owner;
    final AudioItem item;

    Audio472452Closure17(final Audio472452 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio472452.removeTrackInfoDialog(this.owner);
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio472452.buildTrackInfoText(this.owner);
        this.owner.trackInfoReady = true;
        Audio472452.clearTrackInfoRequest(this.owner);
        this.owner.showDialog(2);
    }
}
