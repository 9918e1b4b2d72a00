package com.draderen.gotsevenalbumoffline;

final class Audio472455Closure18
    implements Runnable {

    final Audio472455 outer;
    final AudioItem item;

    Audio472455Closure18(Audio472455 audio472455, AudioItem audioitem) {
        outer = audio472455;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio472455.removeTrackInfoDialog(outer);
        Audio472455.clearTrackInfoRequest(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoFileName = item.location;
        Audio472455.buildTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
