package com.draderen.gotsevenalbumoffline;

final class Audio472455Closure16
    implements ResultLoader.DialogCallback {

    final Audio472455 outer;
    final AudioItem item;

    Audio472455Closure16(Audio472455 audio472455, AudioItem audioitem) {
        outer = audio472455;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult tracklist) {
        Audio472455.onTrackLoaded(outer, item, tracklist);
    }

    @Override
    public final void onStatus(String s, int i) {
        switch (i) {
        case -3:
        case -1:
            outer.trackListError = s;
            break;
        }
    }
}
