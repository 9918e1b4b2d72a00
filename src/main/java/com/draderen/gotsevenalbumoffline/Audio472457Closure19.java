package com.draderen.gotsevenalbumoffline;

import android.widget.Toast;

final class Audio472457Closure19 implements Runnable {
    final Audio472457 activity;

    Audio472457Closure19(Audio472457 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
