package com.draderen.gotsevenalbumoffline;

import android.widget.Toast;

final class Audio472455Closure19
    implements Runnable {

    final Audio472455 outer;

    Audio472455Closure19(Audio472455 audio472455) {
        outer = audio472455;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
