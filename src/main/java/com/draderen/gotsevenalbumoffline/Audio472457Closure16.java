package com.draderen.gotsevenalbumoffline;

final class Audio472457Closure16 implements ResultLoader.DialogCallback {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457Closure16(Audio472457 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audio472457.onTrackLoaded(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(String operation, int status) {
        switch(status) {
            case -3:
            case -1:
                this.activity.statusMessage = operation;
            default:
        }
    }
}
