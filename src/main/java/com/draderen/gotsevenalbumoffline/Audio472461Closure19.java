package com.draderen.gotsevenalbumoffline;

import android.widget.Toast;

final class Audio472461Closure19 implements Runnable {
    final Audio472461 owner;

    Audio472461Closure19(Audio472461 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
