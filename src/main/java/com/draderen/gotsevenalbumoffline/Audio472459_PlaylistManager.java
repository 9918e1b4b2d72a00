/*
 * Runs playlist load, expand and save requests as queued background work. Each step's outcome is
 * kept in a status field and also persisted to shared preferences, so the static helpers can
 * report it to other components. LOAD reads a playlist file, may reject it as stale, and publishes
 * it as the shared current playlist. EXPAND builds a larger playlist from the current one plus
 * four string-array resources and may then save it; SAVE writes the current playlist to a file.
 * Every outcome goes out as a local broadcast, and a CANCEL intent is caught in onStartCommand,
 * which flags the running loader or expander that the worker checks after each step.
 */
package com.draderen.gotsevenalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {
    /**
     * Returns the common prefix shared by the action strings used below.
     */
    public static String actionPrefix() {
        return "com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.";
    }

    /**
     * Shared by every instance and by callers of the static accessors. LOAD and EXPAND replace it
     * before their success broadcasts, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The max-age extra is set to 0, so loadPlaylist skips its staleness check for intents built
     * here. The one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.action.LOAD", null,
                context, Audio472459_PlaylistManager.class);
        i.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The static status helpers read the persisted value, so they work from any component without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, because expansion replaces the current playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand request can end by writing the result to
     * a file.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Yields UNKNOWN when no status has ever been stored. Enum.valueOf would throw on text that
     * names no constant, but updateStatus only ever writes constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These flags are written on the worker thread that runs onHandleIntent and read in
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate; every broadcast path needs it.
     */
    private LocalBroadcastManager mgr;

    public Audio472459_PlaylistManager() {
        // IntentService uses this name for its single worker thread.
        super("Audio472459_PlaylistManager");
    }

    /**
     * Returns null whenever the playlist was stale, missing, unreadable or cancelled. The cause is
     * left in the status field for the caller's broadcast, except a quiet cancel, which sets no
     * status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the time taken before load, so the load's own duration
                    // is not counted against the limit.
                    long age = currMillis - loader.timestamp;
                    // A future timestamp (negative age) also counts as stale. Example: maxAge
                    // 86,400,000 ms and a file stamped two days ago gives age 172,800,000 ms,
                    // which exceeds the limit, so the result is STALE and no playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the new playlist before the loaded broadcast
                        // goes out.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not marked cancelled
        // on shutdown.
        if (status != PlaylistStatus.SAVING) {
            // cancel the loader
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // cancel the expander
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set to LOADING before the filename is checked, so an empty-name
                // request still passes through LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // A CANCEL may arrive on the main thread while the load runs. Any cancel flag
                    // outranks a finished result, and the playlist is then discarded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getCurrentPlaylist see the
                            // new playlist.
                            currentPlaylist = p;
                            broadcast.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            mgr.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason from loadPlaylist, for example STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcast.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
                            mgr.sendBroadcast(broadcast);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                int filesResId;
                int titlesResId;
                int descsResId;
                int trackTypesResId;
                boolean cancelledExpanding;
                boolean savePlaylist;
                String filename;

                // EXPAND works on the playlist currently published. With none loaded it fails at
                // once with ERROR_EXPANDING and no IDs.
                Playlist p = currentPlaylist, expanded = null;
                if (p != null) {
                    playlistId = p.id;
                    // All four array IDs must be supplied. An absent one defaults to 0, which is
                    // not a valid resource ID.
                    filesResId = intent.getIntExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId = intent.getIntExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. The request then reaches savePlaylist and
                    // ends in ERROR_SAVING after the EXPANDED broadcast.
                    savePlaylist = (!"".equals(filename)
                            && intent.getBooleanExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Catches a CANCEL that arrived before this request began running.
                    cancelledExpanding = cancelled;
                    if (!cancelledExpanding) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.artist = p.artist;
                                expander.album = p.album;
                                expander.description = p.description;
                                expander.artwork = p.artwork;
                                // The new playlist keeps the source's id and title and takes its
                                // artist, album, description and artwork.
                                expanded = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    } else {
                        // a cancel reported here ends the expanding
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Checked again after expand, since a cancel during expansion outranks a result. A
                // null result without a cancel is treated as an error.
                cancelledExpanding = expander != null && expander.isCancelled();
                if (cancelledExpanding) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);

                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers see the expanded playlist.
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        mgr.sendBroadcast(broadcast);
                    }

                    if (savePlaylist) {
                        savePlaylist(expanded, filename);
                    }
                }
            } else if ("com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this request runs, which may be null and
                // then yields ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Replaces the loader field with one wrapping the playlist to write, so a later CANCEL or
     * onDestroy acts on it. Any null or empty input, or an IOException, falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
                mgr.sendBroadcast(broadcast);
                // This return keeps success out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while earlier work is still running. The CANCEL intent is still queued, and
        // onHandleIntent ignores it.
        if (intent != null && "com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, so onDestroy runs once the worker finishes the current
            // request.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds the STATUS extra of later broadcasts, so every path calls this before
     * broadcasting. commit writes synchronously, so the value is stored before the broadcast goes
     * out.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                "com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands, so callers set the failure status first. The filename
     * and ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.exampledev.gotsevenalbumoffline.Audio472459.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.exampledev.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        mgr.sendBroadcast(broadcast);
    }

}
