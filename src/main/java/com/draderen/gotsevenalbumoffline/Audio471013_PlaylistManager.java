/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus
 * through setStatus. That method keeps the status in a field and also writes it to shared
 * preferences, so the static readStatus helpers can report progress without a service instance. A
 * loaded or expanded playlist goes into the static currentPlaylist, which EXPAND and SAVE then use
 * as their input, so one must be stored there first. A CANCEL intent is caught in onStartCommand
 * on the main thread, which flags the active loader or expander; onHandleIntent checks those flags
 * after each long step.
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

public class Audio471013_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist; null until a load, an expansion or setCurrentPlaylist stores one.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, by a CANCEL intent in onStartCommand; LOAD and EXPAND check it to end
     * early as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which enforces only positive
     * limits; a LOAD intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String audioPlaylistFilename) {
        Intent intent = new Intent("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", audioPlaylistFilename);
        intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist or null. On a null result it sets STALE, NOT_FOUND or ERROR_LOADING,
     * except when the loader was cancelled, which leaves LOADING for onHandleIntent to replace.
     * The loader is kept in a field so onStartCommand and onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Captured before loading, so the age is measured against the moment loading
                // began.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // For example, with a one-day limit of 86,400,000 ms, a timestamp 90,000,000
                    // ms old is STALE; a negative age, from a timestamp in the future, is also
                    // treated as stale.
                    long age = currentTimeMillis - this.loader.timestamp;
                    // A positive maximum age rejects playlists that are too old
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string must be a PlaylistStatus
     * name, as setStatus writes, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager", MODE_PRIVATE);
        if (preferences == null || !preferences.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
    }

    /**
     * The same prefix begins every action and broadcast name this class uses.
     */
    public static String getNamePrefix() {
        return "com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
     * broadcast, with no file access. Otherwise the loader field is replaced by one wrapping the
     * playlist, so a CANCEL during the save targets it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", fileName);
                // On success, receivers get PLAYLIST_SAVED carrying the file name that was
                // written.
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    // The status is also persisted so other components can query it
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status in the broadcast, so callers set the failure status before calling
     * this. The file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they show the last value written even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and every broadcast
        // path relies on this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled on shutdown, unless the status is
        // SAVING, in which case it is left untouched. An active expander is always cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String audioPlaylistFilename = intent.getStringExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always passes 0.
                long maximumPlaylistAgeMilliseconds = intent.getLongExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (audioPlaylistFilename == null || "".equals(audioPlaylistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(audioPlaylistFilename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(audioPlaylistFilename, maximumPlaylistAgeMilliseconds);
                // Cancellation is checked after loading returns, so it wins even over a successful
                // load, and currentPlaylist is then left unchanged.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(audioPlaylistFilename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", audioPlaylistFilename);
                        broadcastIntent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached only when loadPlaylist returned null without a cancel, so the status
                // extra is STALE, NOT_FOUND or ERROR_LOADING, telling receivers why.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", audioPlaylistFilename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            } else if ("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever a previous LOAD or setCurrentPlaylist stored; with
                // nothing stored it fails with ERROR_EXPANDING.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String expandedPlaylistId = unexpandedPlaylist.id;
                // All four IDs are read below with getStringArray, so each must name a
                // string-array resource.
                int playlistFilesResourceId = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int playlistTitlesResourceId = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int playlistDescriptionsResourceId = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int playlistTrackTypesResourceId = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String newFileName = intent.getStringExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
                // Saving also needs the flag to be true. A null file name passes the empty check,
                // and savePlaylist then reports ERROR_SAVING after the expansion succeeds.
                boolean saveAfterExpanding = (!"".equals(newFileName)) && intent.getBooleanExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist savedPlaylist;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in a field before the slow expand call, so a
                        // CANCEL arriving meanwhile can reach it. The unexpanded playlist's id,
                        // title and metadata are copied over.
                        this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (this.expander != null) {
                            String[] playlistFilesResourceArrayString = res.getStringArray(playlistFilesResourceId);
                            String[] playlistTitlesResourceArrayString = res.getStringArray(playlistTitlesResourceId);
                            String[] playlistDescriptionsResourceArrayString = res.getStringArray(playlistDescriptionsResourceId);
                            String[] playlistTrackTypesResourceArrayString = res.getStringArray(playlistTrackTypesResourceId);
                            this.expander.description = unexpandedPlaylist.description;
                            this.expander.artist = unexpandedPlaylist.artist;
                            this.expander.genre = unexpandedPlaylist.genre;
                            this.expander.artwork = unexpandedPlaylist.artwork;
                            savedPlaylist = this.expander.expand(playlistFilesResourceArrayString, playlistTitlesResourceArrayString, playlistDescriptionsResourceArrayString, playlistTrackTypesResourceArrayString).build();
                        } else {
                            savedPlaylist = null;
                        }
                    } else {
                        savedPlaylist = null;
                    }
                } else {
                    savedPlaylist = null;
                }
                // A cancel during expansion throws away any built result and leaves
                // currentPlaylist unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
                if (savedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the unexpanded playlist, while currentPlaylist is
                    // replaced below by the expanded one.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if (savedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = savedPlaylist;
                        broadcastIntent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", savedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs in the same request, so the status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
                        // PLAYLIST_EXPANDED.
                        savePlaylist(savedPlaylist, newFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if ("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the playlist in currentPlaylist; if none has been stored, savePlaylist
                // fails with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String audioPlaylistFilename = intent.getStringExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, audioPlaylistFilename);
            } else if ("com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.draderen.gotsevenalbumoffline.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
