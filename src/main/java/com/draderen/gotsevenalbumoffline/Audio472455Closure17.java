package com.draderen.gotsevenalbumoffline;

final class Audio472455Closure17
    implements TrackInfoCallback {

    final Audio472455 outer;
    final AudioItem item;

    Audio472455Closure17(Audio472455 audio472455, AudioItem audioitem) {
        outer = audio472455;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio472455.removeTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoFileName = item.location;
        Audio472455.buildTrackInfoText(outer);
        outer.showingTrackInfo = true;
        Audio472455.clearTrackInfoRequest(outer);
        outer.showDialog(2);
    }
}
