package com.draderen.gotsevenalbumoffline;

import android.widget.Toast;

final class Audio471013Closure19 implements Runnable {
    final Audio471013 owner;

    Audio471013Closure19(final Audio471013 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
