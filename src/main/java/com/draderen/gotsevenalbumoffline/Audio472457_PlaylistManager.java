package com.draderen.gotsevenalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager
extends IntentService
{
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    
    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }
    
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.action.LOAD", null, context, Audio472457_PlaylistManager.class);
        intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private Playlist loadPlaylist(final String s, final long n) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, s);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // A positive maximum age rejects playlists that are too old or dated in the future.
                final long n2 = currentTimeMillis - this.loader.timestamp;
                if (n > 0L && (n2 < 0L || n2 > n)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager", 0);
        PlaylistStatus unknown2 = unknown;
        if (sharedPreferences != null) {
            unknown2 = unknown;
            if (sharedPreferences.contains("STATUS")) {
                unknown2 = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return unknown2;
    }
    
    public static String getKeyPrefix() {
        return "com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio472457_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", s);
                this.localBroadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.currentPlaylist;
    }
    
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
                final String stringExtra = intent.getStringExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
                final long longExtra = intent.getLongExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Label_0255: {
                    if (stringExtra == null) {
                        break Label_0255;
                    }
                    if (!"".equals(stringExtra)) {
                        final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            this.broadcastError(stringExtra, null);
                            return;
                        }
                        if (loadPlaylist == null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            intent2.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
                            intent2.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", stringExtra);
                            this.localBroadcastManager.sendBroadcast(intent2);
                            return;
                        }
                        if (loadPlaylist != null) {
                            final Intent intent3 = new Intent();
                            intent3.setAction("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            Audio472457_PlaylistManager.currentPlaylist = loadPlaylist;
                            intent3.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", stringExtra);
                            intent3.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(intent3);
                            return;
                        }
                        return;
                    }
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
                return;
            }
            if ("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio472457_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                final int intExtra = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
                final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.expander != null) {
                            final String[] stringArray = resources.getStringArray(intExtra);
                            final String[] stringArray2 = resources.getStringArray(intExtra2);
                            final String[] stringArray3 = resources.getStringArray(intExtra3);
                            final String[] stringArray4 = resources.getStringArray(intExtra4);
                            final Playlist.PlaylistExpander expander = this.expander;
                            expander.description = currentPlaylist.description;
                            expander.album = currentPlaylist.album;
                            expander.artist = currentPlaylist.artist;
                            expander.artwork = currentPlaylist.artwork;
                            playlist = expander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                    }
                }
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
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (playlist != null) {
                    final Intent intent4 = new Intent();
                    intent4.setAction("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent4.addCategory("android.intent.category.DEFAULT");
                    Audio472457_PlaylistManager.currentPlaylist = playlist;
                    intent4.putExtra("com.draderen.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.localBroadcastManager.sendBroadcast(intent4);
                }
                if (saveAfterExpanding) {
                    this.savePlaylist(playlist, stringExtra2);
                    return;
                }
            }
            else if ("com.draderen.gotsevenalbumoffline.Audio472457.PlaylistManager.action.SAVE".equals(action)) {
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
    public int onStartCommand(final Intent intent, final int n, final int n2) {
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
        return super.onStartCommand(intent, n, n2);
    }
}
