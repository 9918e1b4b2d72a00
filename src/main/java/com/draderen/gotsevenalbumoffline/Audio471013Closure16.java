package com.draderen.gotsevenalbumoffline;

final class Audio471013Closure16 implements ResultLoader.DialogCallback {
    final Audio471013 owner;
    final AudioItem item;

    Audio471013Closure16(final Audio471013 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(final LoadResult loadResult) {
        Audio471013.onTrackLoaded(this.owner, this.item, loadResult);
    }

    @Override
    public void onStatus(final String message, final int n) {
        if (n == -3 || n == -1) {
            this.owner.errorMessage = message;
        }
    }
}
