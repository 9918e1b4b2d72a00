/*
 * A background service that loads, expands and saves a Playlist on its worker thread, one intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent picks a branch by
 * action: load goes through loadPlaylist, and expand builds a new playlist from string-array
 * resources and can then save it through savePlaylist. Every step records progress through
 * setStatus, which writes the volatile field and a shared preference, so static helpers like
 * isLoadingOrExpanding can read the last status from any component. The last good playlist sits in
 * a static field. A cancel intent is acted on in onStartCommand on the main thread, which flags
 * the running loader or expander.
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

public class Audio472452_PlaylistManager extends IntentService {


	/**
	 * The name passed to super is the one IntentService gives its worker thread.
	 */
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}
    /**
     * Extra keys use their own fixed prefix, while action names are built from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.sampledev.gotsevenalbumoffline.PlaylistManager.extra.FILENAME"; 
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.sampledev.gotsevenalbumoffline.Audio472452.PlaylistManager";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
     * set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private static final String EXTRA_STATUS = "com.sampledev.gotsevenalbumoffline.PlaylistManager.extra.STATUS";
    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * read this field, so callers set the status before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance; written after a successful load or
     * expand and through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager; 
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.gotsevenalbumoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.gotsevenalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.gotsevenalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.gotsevenalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.gotsevenalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Volatile so onStartCommand and onDestroy on the main thread see the loader or expander the
     * worker thread created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only tests age when it is
     * positive; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, 
                                         context, Audio472452_PlaylistManager.class); 
        intent.putExtra(EXTRA_FILENAME, filename); 
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                        0L); 
        return intent;
    }

    
    /**
     * Returns null on cancel, failure, stale data, a missing file or an IO error, each leaving its
     * own status; e.g. with a one-day limit and a file timestamp two days old, age 172800000
     * exceeds 86400000, giving STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        Playlist result = null;
        loader = new Playlist.PlaylistLoader(); 
        if (loader == null)
            return result;
        try {
            // Time is taken before loading, so the time spent reading the file does not count
            // toward the file's age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // On a plain cancel the status stays LOADING here; onHandleIntent then sees
            // loader.isCancelled and records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
                return result;

            long fileAgeMillis = now - loader.timestamp;
            // A negative age, meaning a timestamp later than now, is treated as stale too.
            if ((maxAgeMillis > 0) &&
                ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {

                newStatus = PlaylistStatus.STALE;
                setStatus(newStatus);
                return result; 
            }

            result = loader.toPlaylist(this); 
            newStatus = PlaylistStatus.FRESH;
            setStatus(newStatus);
            // AudioService hears of the result here; the static loadedPlaylist is only replaced
            // later in onHandleIntent.
            AudioService.onPlaylistLoaded(result); 
            return result;
        } catch (FileNotFoundException fnfe) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus); 
        return result;
    }
    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = 
            context.getSharedPreferences(PREFS_NAME,
                                         Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(
                         prefs.getString(PREF_STATUS, 
                                         (PlaylistStatus.UNKNOWN).name()));
        }
        return status;
    }
    /**
     * Shared prefix for every action and broadcast name, so receivers can match the constants
     * above.
     */
    public static String getActionPrefix() {
        return "com.sampledev.gotsevenalbumoffline.Audio472452.PlaylistManager.";
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast;
     * success sets SAVED and broadcasts the saved filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( ( playlist == null ) || (filename == null) ||
             ( "".equals(filename) ) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return; 
        }

        setStatus(PlaylistStatus.SAVING); 

        // Kept in the field so onDestroy can see it; onDestroy leaves the loader alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist); 
        if (loader == null)
            return; 

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent(); 
            intent.setAction(ACTION_PLAYLIST_SAVED); 
            intent.addCategory(Intent.CATEGORY_DEFAULT); 
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } 
    }
    /**
     * commit writes synchronously, so a readStatus from another component sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status; 

        SharedPreferences prefs = 
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return; 

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return; 

        editor.putString(PREF_STATUS, status.name());

        editor.commit();    
    }
    /**
     * The status extra comes from the current field, so every caller sets the failing status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent(); 

        intent.setAction(ACTION_ERROR); 
        intent.addCategory(Intent.CATEGORY_DEFAULT); 

        intent.putExtra(EXTRA_STATUS, status.name()); 

        if (filename != null) 
            intent.putExtra(EXTRA_FILENAME, filename); 

        if (playlistId != null) 
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 

        broadcastManager.sendBroadcast(intent); 
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * These helpers read preferences rather than the instance field, so they work without a
     * running service and report the last recorded status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate(); 
        broadcastManager = LocalBroadcastManager.getInstance( this ); 
    }

    /**
     * A pending or running loader is flagged cancelled unless a save is in progress; a pending or
     * running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) && 
            (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ( (expander != null) && 
             (expander.isPending() || expander.isRunning()) )
            expander.cancel();

        super.onDestroy(); 
    }


    
   /**
    * Runs on the single worker thread; intents queue and are handled in arrival order.
    */
   @Override
    protected void onHandleIntent(Intent intent) {
       if (intent == null)
           return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            Playlist newPlaylist = null;
            // LOADING is written first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME); 

            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                          DateUtils.DAY_IN_MILLIS); 

            if ( (filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            newPlaylist = loadPlaylist(filename, maxAgeMillis); 

            // A cancel takes priority over the result: even a playlist that did load is dropped
            // here.
            if (cancelled || 
                ((loader != null) && (loader.isCancelled())) ||
                ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status extra tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (newPlaylist == null) {
                Intent broadcastIntent = new Intent(); 
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED); 
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
                broadcastIntent.putExtra(EXTRA_FILENAME, filename); 

                broadcastManager.sendBroadcast(broadcastIntent); 
                return;
            }

            if ((newPlaylist != null)) { 
                Intent broadcastIntent = new Intent(); 
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED); 
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 

                // Stored before broadcasting so a receiver calling getLoadedPlaylist sees the new
                // playlist.
                loadedPlaylist = newPlaylist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id); 

                broadcastManager.sendBroadcast(broadcastIntent); 
            }



        } 
        else if (ACTION_EXPAND.equals(action)) {
            Playlist newPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion builds on the playlist loaded earlier; without one it fails at once.
            Playlist oldPlaylist = loadedPlaylist; 
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = oldPlaylist.id; 

            // All four resource ids need to be supplied; 0, the default, is not a valid resource
            // id and getStringArray would throw.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
                                                      0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
                                                       0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                                                             0);  
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
                                                           0);  
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off, but a null one passes this test ("".equals(null)
            // is false), and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = 
                              (!"".equals(filename)) &&
                              (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel reported here ends the expanding
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }

            else if (oldPlaylist != null) {
                Resources resources = getResources(); 
                if (resources != null) {
                    // The expander takes id and title from the old playlist, then its artist,
                    // genre, album and year, so the new playlist keeps the old metadata.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                                             oldPlaylist.title);
                    if (expander != null) {

                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.artist = oldPlaylist.artist;
                        expander.genre = oldPlaylist.genre;
                        expander.album = oldPlaylist.album;
                        expander.year = oldPlaylist.year;

                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build(); 
                    }
                }
            }

            // A cancel from onStartCommand during expand makes the result be dropped even if one
            // was built.
            if ( (expander != null) &&
                 (expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if ( (newPlaylist == null) ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);    
            // AudioService receives the old playlist, before loadedPlaylist is replaced below.
            AudioService.onPlaylistExpanded(oldPlaylist); 

            if ( (newPlaylist != null) ) { 
                Intent broadcastIntent = new Intent(); 
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED); 
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 

                loadedPlaylist = newPlaylist;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id); 

                broadcastManager.sendBroadcast(broadcastIntent); 
            }

            // Saving runs on this same thread, and its SAVING and SAVED or ERROR_SAVING statuses
            // overwrite EXPANDED.
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
            }

        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is loaded now; if none is, savePlaylist records
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME); 

            savePlaylist(loadedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }


   /**
    * Runs on the main thread as each intent arrives, so a cancel can flag the loader and expander
    * while the worker thread is still busy with an earlier intent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }


        // Passing every intent to super queues it for onHandleIntent, including the cancel intent,
        // which does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
