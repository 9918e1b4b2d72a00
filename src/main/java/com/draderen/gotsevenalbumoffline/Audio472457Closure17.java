package com.draderen.gotsevenalbumoffline;

final class Audio472457Closure17 implements TrackInfoCallback {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457Closure17(Audio472457 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio472457.removeTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        if(trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }

        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        Audio472457.buildTrackInfoText(this.activity);
        this.activity.trackInfoLoaded = true;
        Audio472457.clearTrackInfoRequest(this.activity);
        this.activity.showDialog(2);
    }
}
