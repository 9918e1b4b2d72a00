package com.draderen.gotsevenalbumoffline;

final class Audio472457Closure18 implements Runnable {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457Closure18(Audio472457 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio472457.removeTrackInfoDialog(this.activity);
        Audio472457.clearTrackInfoRequest(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        Audio472457.buildTrackInfoText(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
