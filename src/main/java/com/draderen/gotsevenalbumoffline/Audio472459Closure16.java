package com.draderen.gotsevenalbumoffline;

final class Audio472459Closure16 implements ResultLoader.DialogCallback {
    final Audio472459 outer;
    final AudioItem item;

    Audio472459Closure16(final Audio472459 audioActivity, final AudioItem audioItem) {
        this.outer = audioActivity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult loadResult) {
        Audio472459.onTrackLoaded(this.outer, this.item, loadResult);
    }

    @Override
    public final void onStatus(final String s, final int code) {
        switch (code) {
            default: {
                break;
            }
            case -3:
            case -1: {
                this.outer.lastErrorMessage = s;
            }
        }
    }
}
