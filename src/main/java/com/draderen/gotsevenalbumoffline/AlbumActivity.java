/*
 * Shared base of the album screens: it lists an album's tracks, plays a tapped track through the
 * audio cache service, and shows a long-pressed track's tags in a dialog. On creation it starts
 * and binds the cache service, then asks the subclass's playlist manager service to load the saved
 * playlist. The manager answers by local broadcast. A not-loaded answer makes the screen build a
 * bare playlist from resources and ask the manager to expand and save it; any other answer redraws
 * the list from the manager's current playlist. Subclasses supply the manager calls and the
 * callbacks that fill info dialog 2 after progress dialog 3.
 */
package com.draderen.gotsevenalbumoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

/**
 * What the six album screens share: the album's tracks, loaded or expanded and saved by the screen's
 * playlist manager; a tap plays a track from the audio cache, a long press shows its info.
 */
abstract class AlbumActivity extends ListActivity {

    /**
     * Action of the start request sent to the cache service. Because the service is also started,
     * not only bound, the platform does not destroy it just because this screen unbinds.
     */
    private static final String ACTION_START_CACHE = "com.example.gotsevenalbumoffline.AudioCache.action.START";

    /**
     * Gives the album's file names: albumId plus ".cache" for the audio cache and albumId plus
     * ".playlist" for the saved playlist.
     */
    private final String albumId;
    /**
     * Joined directly to suffixes such as "broadcast.PLAYLIST_LOADED" and "action.EXPAND" with no
     * separator added, so any dot must already end the prefix.
     */
    private final String actionPrefix;
    /**
     * Joined directly to extra names such as "FILES_RES_ID" to form the keys of the EXPAND
     * request.
     */
    private final String extraPrefix;
    /**
     * Service class that receives the EXPAND request.
     */
    private final Class<?> managerClass;
    private final int titleId;
    private final int yearId;
    /**
     * Read by position in expandPlaylist: index 0 files, 1 titles, 2 descriptions, 3 track types.
     * At least four ids are needed there.
     */
    private final int[] trackArrayIds;

    /**
     * Non-null only while the cache service is connected, so every use checks it first.
     */
    CacheManager cacheManager;
    /**
     * Message of dialog 2. onCreateDialog reads it only when the dialog is built.
     */
    String trackInfoText = "";
    /**
     * Background thread reading tags; dropped through endTrackInfoRequest once the info is shown.
     */
    private Thread trackInfoRequest;
    private ArrayAdapter<AudioItem> adapter;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the binder to be a LocalBinder of AudioCacheService. The cache is
            // then pointed at this album's own file, e.g. "Audio471013.cache".
            cacheManager = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheManager.setCurrentFile(albumId + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After an unexpected loss of the service, taps do nothing and long presses treat
            // every track as not downloaded.
            cacheManager = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only PLAYLIST_NOT_LOADED leads to expansion. PLAYLIST_LOADED and PLAYLIST_EXPANDED
            // both just redraw from the manager's current playlist.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(currentPlaylist());
            }
        }
    };

    /**
     * @param actionPrefix the prefix of the playlist manager's actions and broadcasts
     * @param extraPrefix the prefix of the playlist manager's extras
     * @param trackArrayIds the string-arrays of the album's files, titles, descriptions and track types
     */
    AlbumActivity(String albumId, String actionPrefix, String extraPrefix, Class<?> managerClass,
                  int titleId, int yearId, int... trackArrayIds) {
        this.albumId = albumId;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.managerClass = managerClass;
        this.titleId = titleId;
        this.yearId = yearId;
        this.trackArrayIds = trackArrayIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        // Returning true consumes the long press, so the same touch is not also handled as a
        // click.
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(adapter.getItem(position));
            return true;
        });

        startService(new Intent(ACTION_START_CACHE, null, this, AudioCacheService.class));
        // Binding gives the CacheManager through cacheConnection; until that callback runs,
        // cacheManager stays null.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before the load request at the end of onCreate, so the reply
        // cannot arrive with no listener.
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // Asks for the saved playlist; the outcome returns through playlistReceiver.
        startService(createLoadIntent(albumId + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate; the started service is not stopped
        // here.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** no saved playlist: expand the album's bare playlist from the resources, and save it */
    private void expandPlaylist() {
        // Only album-level fields are filled here. The playlist is made current before EXPAND is
        // sent, so the screen has something to show while the tracks are added.
        Playlist playlist = new Playlist(albumId, getString(titleId));
        playlist.album = playlist.title;
        playlist.artist = getString(R.string.album_artist);
        playlist.genre = getString(R.string.album_genre);
        playlist.year = getString(yearId);
        setCurrentPlaylist(playlist);

        Intent intent = new Intent(actionPrefix + "action.EXPAND", null, this, managerClass);
        // Extras are taken from trackArrayIds by position, matching the order the constructor
        // receives them.
        intent.putExtra(extraPrefix + "FILES_RES_ID", trackArrayIds[0]);
        intent.putExtra(extraPrefix + "TITLES_RES_ID", trackArrayIds[1]);
        intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", trackArrayIds[2]);
        intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackArrayIds[3]);
        // Uses the same file name that onCreate's load request asks for.
        intent.putExtra(extraPrefix + "FILENAME", albumId + ".playlist");
        intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Clearing first means a null playlist leaves an empty list rather than stale tracks.
        adapter.clear();
        if (playlist == null) return;
        // Track count comes from files; titles and descriptions must be at least as long.
        for (int i = 0; i < playlist.files.length; i++) {
            adapter.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.files[i]));
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        // A tap before the cache service connects is ignored.
        if (cacheManager != null) {
            new ResultLoader(this, cacheManager).load(item.location, createLoadCallback(item));
        }
    }

    /** play the loaded track's file, or show the error stored for it */
    void playOrShowError(LoadResult loadResult, String error) {
        // A null file means the load failed. The message shown is the one the subclass stored from
        // its last failing status callback.
        if (loadResult.file != null) {
            startService(AudioService.createPlayIntent(this, Uri.fromFile(loadResult.file)));
        } else {
            Toast.makeText(this, getString(R.string.unable_to_load_track, error), Toast.LENGTH_LONG).show();
        }
    }

    /** read the tags of a downloaded track off the main thread; a track not downloaded has none */
    private void showTrackInfo(AudioItem item) {
        // Progress dialog 3 is shown first; each path that follows, success, not downloaded or
        // error, removes it.
        showDialog(3);
        // With no connected cache, or a track not yet cached, the info is built at once on the UI
        // thread from the item alone.
        if (cacheManager == null || !cacheManager.isDownloaded(item.location)) {
            createNoTrackInfoRunnable(item).run();
            return;
        }
        final String path = cacheManager.getFilePath(item.location);
        final TrackInfoCallback callback = createTrackInfoCallback(item);
        final Runnable onError = createTrackInfoErrorRunnable();
        // Tag reading runs on a new thread. The result and the error are posted back with
        // runOnUiThread because both change dialogs.
        trackInfoRequest = new Thread(() -> {
            try {
                final TrackInfo trackInfo = TrackInfo.read(path);
                runOnUiThread(() -> callback.onTrackInfo(trackInfo));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(onError);
            }
        });
        trackInfoRequest.start();
    }

    /** dialog 2's text: the fields that are not empty, one a line */
    void setTrackInfoText(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // Null and empty fields are skipped, so no blank lines appear. For example, ("Title",
            // "", null, "2016") gives "Title\n2016".
            if (field == null || field.length() <= 0) continue;
            // A newline goes only between kept fields, never before the first one.
            if (text.length() > 0) text.append('\n');
            text.append(field);
        }
        trackInfoText = text.toString();
    }

    void endTrackInfoRequest() {
        trackInfoRequest = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == 2) {
            // The text is fixed when the dialog is built, and the Activity reuses a built dialog.
            // That is why callers remove id 2 before showing it with new text.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText).create();
        }
        return super.onCreateDialog(id);
    }

    /** the playlist manager's LOAD request for the playlist file */
    abstract Intent createLoadIntent(String playlistFileName);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract ResultLoader.DialogCallback createLoadCallback(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    /** shows the info of a track that is not downloaded */
    abstract Runnable createNoTrackInfoRunnable(AudioItem item);

    /** tells that the track's file could not be read */
    abstract Runnable createTrackInfoErrorRunnable();
}
