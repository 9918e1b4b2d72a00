/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. A successful load or expansion goes into a
 * static field, and later EXPAND and SAVE requests read from it, so those only have a playlist to
 * work on after a load or setCurrentPlaylist. A CANCEL intent is handled in onStartCommand, which
 * flags the active loader or expander and stops the service.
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

public class Audio472455_PlaylistManager extends IntentService {
   /**
    * Static, so it is shared across service instances. It is written by a successful load, by a
    * successful expansion and by setCurrentPlaylist, and read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The loader and expander are volatile so that cancellation marks set on the main thread are
    * seen by the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Only ever set to true, so every later request handled by this instance sees it.
    */
   private volatile boolean cancelled;
   /**
    * Assigned in onCreate. Every method that broadcasts depends on onCreate having run first.
    */
   private LocalBroadcastManager broadcastManager;

   public Audio472455_PlaylistManager() {
      super("Audio472455_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.action.LOAD", null, context, Audio472455_PlaylistManager.class);
      intent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 turns off the age check, because loadPlaylist only tests ages when the
      // limit is positive. Intents that lack this extra fall back to one day in onHandleIntent.
      intent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the file is stale, missing, failed or cancelled, and leaves the matching
    * status behind for onHandleIntent to report.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist p = null;
      if(this.loader != null) {
         try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long currentTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // For example, with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
               // before currentTime, the age exceeds the limit and the result is STALE.
               long age = currentTime - this.loader.timestamp;
               // A positive maximum age rejects playlists that are too old or dated in the future
               if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               p = this.loader.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is notified here, before onHandleIntent stores the playlist in
               // currentPlaylist and broadcasts it.
               AudioService.onPlaylistLoaded(p);
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return p;
   }

   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = context.getSharedPreferences("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager", MODE_PRIVATE);
      if(sp != null && sp.contains("STATUS")) {
         // valueOf throws IllegalArgumentException if the stored string is not the name of an enum
         // constant.
         playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return playlistStatus;
   }

   public static String getActionPrefix() {
       // The shared prefix of the action and broadcast strings used below.
       return "com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
       // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
       // any file.
       if(playlist == null || filename == null || "".equals(filename)) {
           setStatus(PlaylistStatus.ERROR_SAVING);
           sendError(filename, null);
           return;
       }
       setStatus(PlaylistStatus.SAVING);
       // Replacing the loader means onDestroy sees this save loader. The SAVING status keeps
       // onDestroy from marking it cancelled.
       this.loader = new Playlist.PlaylistLoader(playlist);
       if(this.loader != null) {
           try {
               this.loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory("android.intent.category.DEFAULT");
               intent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(intent);
           } catch(IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               sendError(filename, null);
           }
       }
   }

   // Keeps the status in memory and persists it so other components can query it
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences sp = getSharedPreferences("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager", MODE_PRIVATE);
      if(sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            // commit writes synchronously, so a receiver that calls getStatus after the broadcast
            // that follows reads the new value.
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra is taken from the current field, so callers must call setStatus before this.
    * The filename and id extras are left out when they are null.
    */
   private void sendError(String filename, String playlistID) {
      Intent intent = new Intent();
      intent.setAction("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistID != null) {
         intent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
      }

      this.broadcastManager.sendBroadcast(intent);
   }
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus curStatus = getStatus(context);
      // EXPANDING also counts as loading here.
      return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus curStatus = getStatus(context);
      // EXPANDING also counts as saving here.
      return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
   }
   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running or pending loader is cancelled by setting its state directly, except while
      // saving, so a save in progress is not marked cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
            // Intents without this extra get a one-day limit.
            long maxAgeMillisecs = intent.getLongExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation is checked after loading returns and takes priority over the result.
               // Because && binds tighter than ||, each object's cancel flag is only read when
               // that object exists.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.sendError(filename, null);
                  return;
               }

               // The STATUS extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
               // ERROR_LOADING.
               if(loadedPlaylist == null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory("android.intent.category.DEFAULT");
                  broadcastIntent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
                  broadcastIntent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(broadcastIntent);
                  return;
               }

               if(loadedPlaylist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcastIntent.addCategory("android.intent.category.DEFAULT");
                  // The playlist is stored before the broadcast, so a receiver calling
                  // getCurrentPlaylist sees the new playlist.
                  currentPlaylist = loadedPlaylist;
                  broadcastIntent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
                  broadcastIntent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                  this.broadcastManager.sendBroadcast(broadcastIntent);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.sendError(filename, null);
            }
         } else if("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the playlist already held. If none is held, the result is
            // ERROR_EXPANDING with no playlist id.
            Playlist oldPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            boolean saveAfterExpanding = false;
            if(oldPlaylist != null) {
               String playlistId = oldPlaylist.id;
               // All four resource IDs default to 0. getStringArray throws
               // Resources.NotFoundException for an ID that does not exist, so callers must supply
               // every one.
               int filesResId = intent.getIntExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filenameAfterExpanding = intent.getStringExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
               // A missing filename (null) still passes this test, because "".equals(null) is
               // false. If saving was requested, savePlaylist then rejects the null name with
               // ERROR_SAVING.
               if(!"".equals(filenameAfterExpanding)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               // An earlier CANCEL stops the request here, before any resources are read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendError(null, oldPlaylist.id);
                  return;
               } else if(oldPlaylist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                     if(this.expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        this.expander.artist = oldPlaylist.artist;
                        this.expander.artwork = oldPlaylist.artwork;
                        this.expander.description = oldPlaylist.description;
                        this.expander.genre = oldPlaylist.genre;
                        // The four arrays come from the intent's resource IDs. They are expanded
                        // on top of the old playlist's metadata and then built into a new
                        // playlist.
                        expandedPlaylist = this.expander.expand(filenames, titles, descriptions, types).build();
                     }
                  }
               }

               // Cancellation seen during expansion takes priority over any playlist that was
               // built.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendError(null, playlistId);
               } else if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the playlist as it was before expansion, because
                  // currentPlaylist is only replaced just below.
                  AudioService.onPlaylistExpanded(oldPlaylist);
                  if(expandedPlaylist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // The save runs after the expanded broadcast, so receivers are told about the
                  // expansion before the save status replaces EXPANDED.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, filenameAfterExpanding);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.sendError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.sendError(null, null);
            }
         } else {
            if("com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               String filename = intent.getStringExtra("com.example.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
               // With no current playlist, savePlaylist reports ERROR_SAVING.
               this.savePlaylist(currentPlaylist, filename);
               return;
            }

            "com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.action.CANCEL".equals(action);
         }
      }

   }
   // Cancellation is handled here because onHandleIntent runs queued intents one at a time
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread as soon as the intent arrives, even while the worker is busy.
      // It flags the service, then marks the loader and expander so their running work can notice.
      if(intent != null && "com.example.gotsevenalbumoffline.Audio472455.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Stopping the service leads to onDestroy, which checks the loader and expander again.
         this.stopSelf();
      }

      // Every intent is still passed to the superclass and queued, including CANCEL. When a queued
      // CANCEL reaches onHandleIntent, it matches no branch that does any work.
      return super.onStartCommand(intent, flags, startId);
   }
}
