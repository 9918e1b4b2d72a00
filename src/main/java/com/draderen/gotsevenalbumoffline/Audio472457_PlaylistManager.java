/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its progress through setStatus, which keeps the
 * status in a field and also commits it to private SharedPreferences so the static helpers can
 * read it from any ContextWrapper. Results go out as local broadcasts carrying the filename,
 * playlist id or status name as extras. A CANCEL intent is caught in onStartCommand, which flags
 * the loader and expander while they may still be working.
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

public class Audio472457_PlaylistManager
extends IntentService
{
    /**
     * Written by onStartCommand and read by onHandleIntent on the worker thread, hence volatile;
     * once set it is never cleared for this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared through the static getter and
     * setter; LOAD and EXPAND replace it on success and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * read its name, so the status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so onStartCommand and onDestroy can mark the running load or save as
     * cancelled from outside the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        // The maximum age is fixed at zero here, which turns off the staleness check in
        // loadPlaylist; a LOAD intent without this extra gets one day instead.
        final Intent intent = new Intent("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.action.LOAD", null, context, Audio472457_PlaylistManager.class);
        intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the parsed playlist, or null on cancel, failure, missing file or stale data. A
     * loader failure or IOException sets ERROR_LOADING and a missing file sets NOT_FOUND. A cancel
     * leaves the status as the caller set it, so onHandleIntent can record CANCELLED_LOADING. The
     * clock is read before load, so the age is measured from when loading began.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // A positive maximum age rejects playlists that are too old or dated in the future.
                final long age = currentTimeMillis - this.loader.timestamp;
                // Example: with the default of one day, 86,400,000 ms, a file stamped two days
                // earlier has an age of 172,800,000, which exceeds the limit and gives STALE and
                // null. With a max age of zero, nothing is rejected.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none is stored. The stored
     * string is a constant name written by setStatus, so valueOf maps it back to the same
     * constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    public static String getKeyPrefix() {
        return "com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.";
    }
    
    /**
     * Replaces the shared playlist that SAVE and EXPAND act on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio472457_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Refuses a null playlist or a null or empty filename, reporting ERROR_SAVING with an error
     * broadcast; an IOException from the save ends the same way. On success it broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a later getStatus from another component sees the new value
     * once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Either argument may be null, and a null one is left out of the broadcast; the status extra
     * comes from the field, so callers set the error status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Each query rereads the persisted status, so it reflects the latest step recorded by any
     * instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is running or pending and the status is not
        // SAVING, so destroying the service never flags a save in progress.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
                // Without this extra the maximum age defaults to one day.
                final long maxAgeMillis = intent.getLongExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null filename leaves this block early and an empty one skips its body; both
                // cases end in ERROR_LOADING and an error broadcast below.
                missingFilename: {
                    if (filename == null) {
                        break missingFilename;
                    }
                    if (!"".equals(filename)) {
                        final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                        // Cancellation is checked before the result, so a cancelled load reports
                        // CANCELLED_LOADING even though loadPlaylist also returned null.
                        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            this.broadcastError(filename, null);
                            return;
                        }
                        // Null here means not found, stale or failed; the status extra tells
                        // receivers which of these happened.
                        if (loadedPlaylist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            broadcastIntent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced only on success, so a failed or
                            // stale load keeps the previous one.
                            Audio472457_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        return;
                    }
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if ("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the shared playlist, so a LOAD or setCurrentPlaylist must
                // have supplied one first.
                final Playlist oldPlaylist = Audio472457_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                if (oldPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                final int filesResId = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string check, so with the flag set,
                // savePlaylist later rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander takes the old id and title and then the old description,
                        // album, artist and artwork. The expanded playlist keeps that identity and
                        // metadata, and only the track data comes from the four resource arrays.
                        this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = oldPlaylist.description;
                            this.expander.album = oldPlaylist.album;
                            this.expander.artist = oldPlaylist.artist;
                            this.expander.artwork = oldPlaylist.artwork;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion takes precedence over a null result, so it reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.EXPANDED);
                // Called with the playlist as it stood before expansion, ahead of replacing
                // currentPlaylist below.
                AudioService.onPlaylistExpanded(oldPlaylist);
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    Audio472457_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs on the same worker after the expanded broadcast, so receivers see
                // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                if (saveAfterExpanding) {
                    this.savePlaylist(playlist, filename);
                    return;
                }
            }
            else if ("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; if the shared playlist is null, it
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio472457_PlaylistManager.currentPlaylist, intent.getStringExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME"));
                return;
            }
            else {
                "com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent arrives rather than when the worker reaches it,
        // so a CANCEL can flag a loader or expander that is still busy. Setting the flag first
        // lets onHandleIntent see it after the current step returns.
        if (intent != null && "com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
