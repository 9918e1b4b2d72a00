package com.draderen.gotsevenalbumoffline;

import android.widget.Toast;

final class Audio472452Closure19 implements Runnable {
    final Audio472452 owner;

    Audio472452Closure19(final Audio472452 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
