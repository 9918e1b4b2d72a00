package com.draderen.gotsevenalbumoffline;

import android.widget.Toast;

final class Audio472459Closure19 implements Runnable {
    final Audio472459 outer;

    Audio472459Closure19(final Audio472459 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
