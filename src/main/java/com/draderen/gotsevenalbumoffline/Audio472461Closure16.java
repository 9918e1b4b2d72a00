package com.draderen.gotsevenalbumoffline;

final class Audio472461Closure16 implements ResultLoader.DialogCallback {
    final Audio472461 owner;
    final AudioItem item;

    Audio472461Closure16(Audio472461 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult trackList) {
        Audio472461.onTrackLoaded(owner, item, trackList);
    }

    @Override
    public final void onStatus(String filename, int error) {
        if (error == -3 || error == -1) {
            owner.lastErrorFilename = filename;
        }
    }
}
