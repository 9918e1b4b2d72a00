package com.draderen.gotsevenalbumoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/** Plays the albums' tracks from their local files */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.draderen.gotsevenalbumoffline.AudioService.action.PLAY";

    /** the playlist the tracks are played from */
    static Playlist playlist;

    MediaPlayer player;

    /** a playlist manager loaded the playlist to play from */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        // The field is static, so it is set even when no service is running, and it is shared by
        // all instances.
        playlist = loadedPlaylist;
    }

    /** a playlist manager replaced the playlist with an expanded one */
    static void onPlaylistExpanded(Playlist replacedPlaylist) {
        // This compares by identity: only that very playlist object is dropped, and any other
        // stays.
        if (playlist == replacedPlaylist) {
            playlist = null;
        }
    }

    /** an intent that plays the local audio file */
    static Intent createPlayIntent(Context context, Uri file) {
        // The file travels as the intent's data. Intents without data are ignored.
        return new Intent(ACTION_PLAY, file, context, AudioService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
            play(intent.getData());
        }
        // Not restarted with a null intent after the process is killed.
        return START_NOT_STICKY;
    }

    private void play(Uri file) {
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            // reset first, so a new data source can be set whatever state the player was left in.
            player.reset();
            player.setDataSource(this, file);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // After a failure the player goes back to idle, so the next play can reuse it.
            player.reset();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            // A later play creates a new player.
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
