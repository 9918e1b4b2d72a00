/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * stored playlist through a Playlist.PlaylistLoader, EXPAND appends string-array resources to the
 * current playlist through a Playlist.PlaylistExpander, and SAVE writes the current playlist back
 * to a file. The shared result is the static currentPlaylist: a successful load or expand replaces
 * it, and SAVE and EXPAND read it. Each step records a PlaylistStatus both in memory and in
 * private shared preferences, so the static is* helpers can ask about progress from any context
 * without binding to the service. A CANCEL intent is acted on in onStartCommand on the main
 * thread, where it sets the volatile fields that the worker checks after each step.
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

public class Audio472461_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single intent or service instance; package-level helpers read and
	 * replace it without a service reference.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status written by setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The worker's current tasks; volatile because onStartCommand and onDestroy run on the main
	 * thread and cancel them while onHandleIntent is still using them.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked by LOAD and EXPAND after their work; nothing in this
	 * class clears it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;


	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load that is still running or pending is
		// marked cancelled before the service goes away.
		if (this.status != PlaylistStatus.SAVING && this.store != null) {
			if (this.store.isRunning() || this.store.isPending()) {
				this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending() ) {
				this.expander.cancel();
			}
		}


		super.onDestroy();
	}


	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit;
	 * without that extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context c, final String name) {
		final Intent i = new Intent(Audio472461_PlaylistManager.getActionPrefix()
				+ "action.LOAD", null, c, Audio472461_PlaylistManager.class);
		i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", name);
		i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Reads the named file into a new loader and converts it to a Playlist. Returns null when the
	 * read was cancelled or failed, the file is missing, or the data is too old. Status is set for
	 * each of these except a plain cancel, which onHandleIntent detects through
	 * store.isCancelled(). On success, AudioService is told about the new list before the caller
	 * broadcasts it.
	 */
	private Playlist loadPlaylist(final String name, long maxAgeMillis) {
		Playlist list = null;

		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// The age is measured against the time just before the read began.
				final long now = System.currentTimeMillis();
				this.store.load(this, name);
				if (this.store.isCancelled() || this.store.hasFailed()) {
					if (this.store.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long age = now - this.store.timestamp;
				// Only a positive limit is checked. Example: with a limit of one day (86,400,000
				// ms), a file saved two days ago gives an age of 172,800,000, which is too old, so
				// the status becomes STALE. A timestamp in the future gives a negative age and is
				// also STALE.
				if (maxAgeMillis > 0) {
					if (age < 0 || age > maxAgeMillis) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				list = this.store.toPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(list);
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return list;
	}

	/**
	 * Reads the status saved by setStatus, falling back to UNKNOWN when nothing has been stored
	 * yet. valueOf throws if the stored string is not a constant name; setStatus writes only
	 * name() values.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(
				"com.demoauthor.gotsevenalbumoffline.Audio472461.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}

	/**
	 * Every action and broadcast name of this service is built from this prefix, so senders and
	 * receivers must use it to match.
	 */
	public static String getActionPrefix() {
		return "com.demoauthor.gotsevenalbumoffline.Audio472461.PlaylistManager.";
	}


	static void setCurrentPlaylist(final Playlist list) {
		Audio472461_PlaylistManager.currentPlaylist = list;
	}

	/**
	 * Rejects a null list, or a null or empty name, with ERROR_SAVING before touching storage. On
	 * success the status becomes SAVED and PLAYLIST_SAVED carries the file name; an IOException
	 * becomes ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist list, final String name) {
		if (list == null || name == null || "".equals(name)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(name, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces store; while this runs the status is SAVING, so onDestroy does not cancel it.
		this.store = new Playlist.PlaylistLoader(list);
		if (this.store != null) {
			try {
				this.store.save(this, name);
				this.setStatus(PlaylistStatus.SAVED);

				final Intent i = new Intent();
				i.setAction(Audio472461_PlaylistManager.getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", name);
				this.broadcaster.sendBroadcast(i);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(name, null);
			}
		}
	}

	/**
	 * Updates the in-memory status and persists it with commit(), which writes before returning,
	 * so a later readStatus from another component sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = this.getSharedPreferences(
				"com.demoauthor.gotsevenalbumoffline.Audio472461.PlaylistManager",
				Context.MODE_PRIVATE
				);
		if (sp != null) {
			final SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends broadcast.ERROR with the current status name, so receivers can tell failures apart
	 * (for example ERROR_LOADING, ERROR_SAVING or CANCELLED_EXPANDING); the file name and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(Audio472461_PlaylistManager.getActionPrefix()
				+ "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(i);
	}


	static Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they report what the last step wrote even after
	 * the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper c) {
		return Audio472461_PlaylistManager.readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = Audio472461_PlaylistManager.readStatus(c);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = Audio472461_PlaylistManager.readStatus(c);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Dispatches on the action string; an intent with an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio472461_PlaylistManager.getActionPrefix() + "action.LOAD")
					.equals(action)) {

				// LOADING is written first, so isLoadingOrExpanding reports true while the file is
				// read.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.FILENAME");
				// If the max-age extra is missing it defaults to one day; createLoadIntent passes
				// 0 to turn the check off.
				final long maxAgeMillis = intent.getLongExtra(
						"com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS
						);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				final Playlist list = this.loadPlaylist(filename, maxAgeMillis);
				// Cancellation takes priority over the load result: even a list that was read is
				// dropped, and CANCELLED_LOADING is reported.
				if (this.cancelled
						|| (this.store != null && this.store.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				// The status set by loadPlaylist (such as NOT_FOUND, STALE or ERROR_LOADING) goes
				// out with this broadcast as the reason.
				if (list == null) {
					final Intent i = new Intent();
					i.setAction(Audio472461_PlaylistManager.getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
					i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(i);
					return;
				}
				if (list != null) {
					final Intent i = new Intent();
					i.setAction(Audio472461_PlaylistManager.getActionPrefix()
							+ "broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded list becomes the shared current playlist before receivers are
					// told.
					Audio472461_PlaylistManager.currentPlaylist = list;
					i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", list.id);
					this.broadcaster.sendBroadcast(i);
				}
				return;
			}
			if ((Audio472461_PlaylistManager.getActionPrefix() + "action.EXPAND")
					.equals(action)) {
				// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
				// without one it reports ERROR_EXPANDING with no file name or id.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = Audio472461_PlaylistManager.currentPlaylist;
				if (current == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = current.id;
				// Each id names a string-array resource whose entries are appended; an absent
				// extra yields 0.
				final int filesResId = intent.getIntExtra(
						"com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0
						);
				final int titlesResId = intent.getIntExtra(
						"com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0
						);
				final int descsResId = intent.getIntExtra(
						"com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
						);
				final int typesResId = intent.getIntExtra(
						"com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
						);
				final String filename = intent.getStringExtra(
						"com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.FILENAME"
						);
				// An empty file name turns saving off, but a null name does not; in that case
				// savePlaylist reports ERROR_SAVING after the expand has already succeeded.
				final boolean saveAfterExpanding = ("".equals(filename)) ?
						false :
							intent.getBooleanExtra(
									"com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false
									);
				Playlist newPlaylist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, current.id);
					return;
				} else if (current != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// The expander starts from the current playlist's id, title and arrays;
						// expand then appends the resource arrays and build yields the new
						// Playlist. currentPlaylist is reassigned only after success below.
						this.expander = new Playlist.PlaylistExpander(
								current.id, current.title
								);
						if (this.expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descs = res.getStringArray(descsResId);
							final String[] types = res.getStringArray(typesResId);
							this.expander.files = current.files;
							this.expander.descriptions = current.descriptions;
							this.expander.titles = current.titles;
							this.expander.trackTypes = current.trackTypes;
							newPlaylist = this.expander.expand(files, titles, descs, types).build();
						}
					}
				}
				// A cancel that arrived during expand discards the result, even if one was built.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				// On success, AudioService is notified, the new list becomes currentPlaylist and
				// PLAYLIST_EXPANDED carries its id. Only then does the optional save run, so the
				// list saved is the expanded one.
				if (newPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(current);
					if (newPlaylist != null) {
						final Intent i = new Intent();
						i.setAction(Audio472461_PlaylistManager.getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Audio472461_PlaylistManager.currentPlaylist = newPlaylist;
						i.putExtra("com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						this.broadcaster.sendBroadcast(i);
					}
					if (saveAfterExpanding) {
						this.savePlaylist(newPlaylist, filename);
					}
					return;
				}
				// Reached when no new playlist was built, for example when getResources returned
				// null or build gave null.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			if ((Audio472461_PlaylistManager.getActionPrefix() + "action.SAVE")
					.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null list or a missing
				// file name ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio472461_PlaylistManager.currentPlaylist,
						intent.getStringExtra(
								"com.demoauthor.gotsevenalbumoffline.PlaylistManager.extra.FILENAME"));
				return;
			}
			// onStartCommand already acted on CANCEL before this queued copy reached the worker,
			// so nothing is left to do here.
			if ((Audio472461_PlaylistManager.getActionPrefix() + "action.CANCEL")
					.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued; this is what lets
	 * CANCEL interrupt work the worker thread is still doing. The cancel marks the loader
	 * cancelled, cancels the expander and asks the service to stop, and the intent is still passed
	 * to super so it is queued like any other.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio472461_PlaylistManager.getActionPrefix() + "action.CANCEL")
					.equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
