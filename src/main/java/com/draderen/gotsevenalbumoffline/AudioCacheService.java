/*
 * Runs an Android service that keeps a map from audio URLs to cached items for one named cache
 * file at a time. It hands downloads, cache saves, cache loads and updates of other cache files to
 * helper services, and reports the outcomes to the app through local broadcasts. Requests arrive
 * either as start intents in onStartCommand or as direct calls to the public methods, and both act
 * on currentCacheMap. A static registry of maps by file name can also hold that map, which save
 * intents rely on because they carry only a file name. Helper results come back through four inner
 * receivers, which clear in-flight markers such as savingFileName, loadingFileName and entries of
 * pendingDownloads. Status changes reported through statusCallback stamp lastChangeTime, and when
 * the foreground download count falls to zero the service saves if that stamp is newer than the
 * last successful save, then leaves the foreground.
 */
package com.draderen.gotsevenalbumoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to manage cache/downloads of audio items.
 * Implements {@link CacheManager} so that the Fragment/Activity can
 * treat it just like another {@link CacheManager} implementation.
 */
public class AudioCacheService extends Service implements CacheManager {

	// intent actions
	private static final String ACTION_START = "com.example.gotsevenalbumoffline.AudioCache.action.START";
	/**
	 * Start-command actions matched in onStartCommand; ACTION_START only makes sure the service is
	 * running, and ACTION_SET_ITEM is matched but starts no work.
	 */
	private static final String ACTION_SAVE_CACHE = "com.example.gotsevenalbumoffline.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.example.gotsevenalbumoffline.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.example.gotsevenalbumoffline.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.example.gotsevenalbumoffline.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.example.gotsevenalbumoffline.AudioCache.action.DELETE";

	// broadcasts sent by this service
	private static final String BROADCAST_STATUS_CHANGE = "com.example.gotsevenalbumoffline.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Receivers of this broadcast get one of three payloads: an empty EXTRA_FILE from
	 * broadcastError, a key in EXTRA_FILE plus EXTRA_ERROR_MESSAGE from broadcastErrorMessage, or
	 * the downloader's message text in EXTRA_FILE from the download error branch.
	 */
	private static final String BROADCAST_ERROR = "com.example.gotsevenalbumoffline.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_DOWNLOADED = "com.example.gotsevenalbumoffline.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.example.gotsevenalbumoffline.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.example.gotsevenalbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_DELETED = "com.example.gotsevenalbumoffline.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_LOADED = "com.example.gotsevenalbumoffline.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_CANCELLED = "com.example.gotsevenalbumoffline.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_SAVED = "com.example.gotsevenalbumoffline.AudioCache.broadcast.SAVED";

	// actions and broadcasts of the helper services
	private static final String DOWNLOADER_ACTION_CANCEL = "com.example.gotsevenalbumoffline.FileDownloader.action.CANCEL";
	/**
	 * Action strings the helper services broadcast back; onCreate builds one IntentFilter per
	 * helper from these, so a string that differs from the helper's own constant means that result
	 * never reaches this service.
	 */
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.example.gotsevenalbumoffline.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.example.gotsevenalbumoffline.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.example.gotsevenalbumoffline.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.example.gotsevenalbumoffline.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.example.gotsevenalbumoffline.FileDownloader.broadcast.ERROR";
	private static final String SAVER_BROADCAST_SAVED = "com.example.gotsevenalbumoffline.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.example.gotsevenalbumoffline.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.example.gotsevenalbumoffline.AudioCacheSaver.broadcast.ERROR";
	private static final String LOADER_BROADCAST_LOADED = "com.example.gotsevenalbumoffline.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.example.gotsevenalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED = "com.example.gotsevenalbumoffline.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.example.gotsevenalbumoffline.AudioCacheLoader.broadcast.ERROR";
	/**
	 * Action sent to AudioCacheUpdater when a finished download was requested under a cache file
	 * other than the current one, so that file's record is updated instead.
	 */
	private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.example.gotsevenalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String UPDATER_BROADCAST_SAVED = "com.example.gotsevenalbumoffline.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = "com.example.gotsevenalbumoffline.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = "com.example.gotsevenalbumoffline.AudioCacheUpdater.broadcast.ERROR";

	// intent extras
	private static final String EXTRA_KEY = "com.example.gotsevenalbumoffline.extra.KEY";
	private static final String EXTRA_PATH = "com.example.gotsevenalbumoffline.extra.PATH";
	private static final String EXTRA_FILE = "com.example.gotsevenalbumoffline.extra.FILE";
	private static final String EXTRA_FILENAME = "com.example.gotsevenalbumoffline.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.example.gotsevenalbumoffline.extra.STATUS";
	private static final String EXTRA_FROM_URI = "com.example.gotsevenalbumoffline.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.example.gotsevenalbumoffline.extra.TO_PATH";
	private static final String EXTRA_ERROR_MESSAGE = "com.example.gotsevenalbumoffline.extra.ERROR_MESSAGE";
	private static final String EXTRA_ACCEPT_HEADER = "com.example.gotsevenalbumoffline.extra.ACCEPT_HEADER";
	/**
	 * Carries the cache file that was current when a download or cancel was requested; the
	 * downloader receiver compares it with currentFileName to decide whether a result belongs to
	 * the active map.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.gotsevenalbumoffline.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "com.example.gotsevenalbumoffline.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.gotsevenalbumoffline.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.example.gotsevenalbumoffline.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.example.gotsevenalbumoffline.extra.TOTAL_BYTES";
	private static final String EXTRA_OVERWRITE = "com.example.gotsevenalbumoffline.extra.OVERWRITE";
	private static final String EXTRA_AUTOPLAY = "com.example.gotsevenalbumoffline.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.example.gotsevenalbumoffline.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.example.gotsevenalbumoffline.extra.ONLY_IF_CHANGED";
	/**
	 * Set by loadCacheFile; when a loader broadcast carries it, the loaded map is merged with the
	 * current one and its file deleted, rather than being selected as its own cache.
	 */
	private static final String EXTRA_MERGE_AND_DELETE = "com.example.gotsevenalbumoffline.extra.MERGE_AND_DELETE";

	/**
	 * SharedPreferences file that holds the notfound_ flags written by markNotFound and read by
	 * loadCacheFile.
	 */
	private static final String PREF_TAG = "AudioCacheService";

	/**
	 * Static registry of cache maps by file name, created lazily on the first put and shared by
	 * every instance of this service; it outlives onDestroy, and startSaving relies on it because
	 * the save intent carries only a file name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the file backing currentCacheMap; it stays empty until a file is selected, and
	 * setCurrentFile treats that empty state as the first selection and merges the unnamed map
	 * into the chosen file.
	 */
	private String currentFileName = "";
	/**
	 * URLs whose downloads are in flight; the set is reset to null once its last entry is removed,
	 * so null and empty both mean nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads counted while the service is in the foreground; each started download adds one,
	 * each finish, cancel or error on a pending or current-cache URL subtracts one, and the count
	 * is clamped back to zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Millisecond timestamps: lastChangeTime is stamped by statusCallback and after loads and
	 * merges, and lastSaveTime is stamped when the saver reports success; unsaved means the change
	 * stamp is the newer one.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Names of the save and the load currently in flight, empty when idle; each one both
	 * suppresses a duplicate request for the same name and filters helper broadcasts so only the
	 * matching result is acted on.
	 */
	private String savingFileName, loadingFileName;
	/**
	 * A load to start once the running save ends; every saver outcome consumes it, and
	 * startLoading clears it when it starts that same file directly.
	 */
	private String pendingFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * All events go through LocalBroadcastManager, so they stay inside this app's process and are
	 * delivered on the main thread.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Optional external listener; statusCallback forwards each status change to it after
	 * broadcasting, and null is allowed.
	 */
	private CacheManager.StatusListener statusListener;

	/**
	 * Attached to every map this service makes current; it turns a map's finished delete into
	 * BROADCAST_DELETED or, on failure, into an error broadcast that names the path.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteFinished(String key, String path, boolean ok) {
			if (ok) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built at field initialisation with only the delete listener; statusCallback is attached in
	 * onCreate, and each later replacement map gets both listeners before it becomes current.
	 */
	AudioCacheMap currentCacheMap = new AudioCacheMap(deleteCallback);

	private StatusListener statusCallback = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			// Stamping here makes every status change count as unsaved until a save completes
			// later than it.
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (statusListener != null) statusListener.onStatusChanged(key, status);
		}
	};

	/** store a cache map under its file name, or remove it if the map is null */
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
		// Null or empty names are ignored, so the registry never holds an empty key.
		if (fileName == null || fileName.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>(); // make a new map to put the cache in
		if (cacheMaps == null) return;
		// A null map removes the entry instead of storing null, which a ConcurrentHashMap would
		// reject.
		if (cacheMap == null) {
			// clear the cache
			cacheMaps.remove(fileName);
		} else {
			// save the cache
			cacheMaps.put(fileName, cacheMap);
		}
	}

	/** get the cache map stored under a file name */
	public static AudioCacheMap getCacheMap(String fileName) {
		// Returns null both for an empty name and before anything has been put, so callers treat
		// null as an unknown cache.
		if (fileName == null || fileName.length() <= 0 || cacheMaps == null) return null;
		return cacheMaps.get(fileName);
	}

	/** save any unsaved changes to the cache on disk */
	private void saveIfChanged() {

		// Starts a save only when a change is newer than the last successful save; the save itself
		// runs in AudioCacheSaver and finishes later through AudioCacheSaverReceiver.
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, currentCacheMap);
		}
	}

	/** mark this cache as having been attempted to load but not found on disk */
	private static void markNotFound(Context context, String fileName) {
		// Records that a temporary cache file is gone so loadCacheFile will not request it again;
		// the flag is kept in preferences across restarts, and apply writes it asynchronously.
		if(fileName == null || fileName.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putBoolean("notfound_" + fileName, true);
				prefsEditor.apply();
			}
		}
	}

	/** save a cache list to a file on disk */
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
		// A second save for the name already being saved is dropped, not queued; a save for a
		// different name proceeds and replaces savingFileName, so only that later file's result is
		// then matched.
		if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName)) return;

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// The map is registered before the saver starts because the intent names only the file.
		AudioCacheService.putCacheMap(fileName, cacheMap);
		saveIntent.putExtra(EXTRA_FILENAME, fileName);
		// Set before starting the saver so its SAVED, CANCELLED or ERROR broadcast can be matched
		// against this name.
		savingFileName = fileName;
		// On Android O and later, a service started this way must call startForeground shortly
		// after it starts or the platform stops it.
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/** select a new active audio cache dataset
	 * @param fileName the name of the cache file to select
	 * @param saveOldCache true to merge the entries of the current cache into the selected one
	 */
	private void selectCacheFile(String fileName, boolean saveOldCache) {
		// Two cases: a name with no registered map gets a fresh empty map that becomes current at
		// once while its disk load runs; a registered map is reused, given this service's
		// listeners, and optionally merged with the current one.
		AudioCacheMap newCacheMap = getCacheMap(fileName);
		if (newCacheMap == null) {
			// new cache
			currentCacheMap = new AudioCacheMap(deleteCallback);
			currentCacheMap.statusListener = statusCallback;
			putCacheMap(fileName, currentCacheMap);
			// The loaded entries arrive later through AudioCacheLoaderReceiver, which calls this
			// method again and then finds the registered map.
			startLoading(fileName);

		} else {
			// old cache
			newCacheMap.deleteListener = deleteCallback;
			newCacheMap.statusListener = statusCallback;
			// merge is called on the selected map with the old one as its argument, and is skipped
			// when both are the same object; for example, entries collected before any file name
			// was set carry into the first file chosen.
			if (saveOldCache && currentCacheMap != null && newCacheMap != currentCacheMap) {
				newCacheMap.merge(currentCacheMap);
			}
			currentCacheMap = newCacheMap;
		}
		// Updated in both branches, so currentFileName always names the map now held in
		// currentCacheMap.
		currentFileName = fileName;
	}

	/**
	 * Example: a status change at 1000 ms and a last completed save at 900 ms give true; once the
	 * saver reports success at 1200 ms the result becomes false.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands the client a new LocalBinder built around this service instance.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; the id audio_cache must match the
		// one getNotificationBuilder uses, and low importance with no badge, lights or vibration
		// keeps download progress quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// new cache
		if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY)
			currentCacheMap = new AudioCacheMap(deleteCallback);
		// A map made at field initialisation has no status listener yet, so it is attached here
		// before any request can change a status.
		currentCacheMap.statusListener = statusCallback;

		// listen for messages from helper services
		if (downloaderReceiver == null) {
			// Each helper's broadcasts get their own filter and receiver; the null guards pair
			// with onDestroy, which unregisters each receiver and nulls its field.
			IntentFilter fileDownloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			fileDownloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			fileDownloaderFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			fileDownloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			fileDownloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter fileSaverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
			fileSaverFilter.addAction(SAVER_BROADCAST_CANCELLED);
			fileSaverFilter.addAction(SAVER_BROADCAST_ERROR);
			fileSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, fileSaverFilter);
				// Once the saver receiver is registered, the in-flight save name starts out idle.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter fileLoaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
			fileLoaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			fileLoaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
			fileLoaderFilter.addAction(LOADER_BROADCAST_ERROR);
			fileLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, fileLoaderFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter fileUpdaterFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			fileUpdaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
			fileUpdaterFilter.addAction(UPDATER_BROADCAST_ERROR);
			fileUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, fileUpdaterFilter);
		}

	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, and because that also resets savingFileName, the closing
		// saveIfChanged is not blocked by a save already in flight, though its result can no
		// longer reach this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (currentCacheMap != null) {
			// Maps stay reachable through the static registry after the service is gone, so their
			// listeners are detached to stop callbacks into this destroyed instance.
			currentCacheMap.statusListener = null;
			currentCacheMap.deleteListener = null;
		}
		currentCacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the platform to call onRebind rather than onBind when clients bind
		// again later.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string; each branch either delegates to a method that callers
		// can also reach directly or, for start and set-item, does nothing.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// nothing to do, the service is running
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to the current file; if that is empty too,
			// startSaving receives the empty name and returns without saving.
			if (!(fileName != null && fileName.length() > 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// Example: with onlyIfChanged true, a last change at 1000 ms and a last save at 1500
			// ms skip the save; without the flag the save always starts unless the same file is
			// already saving.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCacheFile(fileName);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (!(fileName != null && fileName.length() > 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// Same fallback as for saving; startLoading ignores an empty name and a file that is
			// already loading.
			startLoading(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// not handled
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// The boolean result is dropped here, so a start-command download that is refused, for
			// instance with no network, produces no broadcast.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
		}
		// START_NOT_STICKY means the platform does not recreate the service after killing it
		// unless a new start request arrives.
		return START_NOT_STICKY;
	}

	final void startLoading(String fileName) {
		// A load already in flight for the same name is not restarted; a load for a different name
		// replaces loadingFileName, so only results for the newest name are acted on.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName;
			// Uses plain startService, unlike saves and updates, which are started as foreground
			// services.
			startService(loadIntent);
			// A deferred load for this file is now under way, so the pending request is dropped
			// and will not start a second time after the next save.
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/** save the current audio cache map */
	private void saveCacheFile(String fileName) {
		// Always saves the current map under the given name, even when that name differs from
		// currentFileName.
		startSaving(fileName, currentCacheMap);
	}

	/** returns true if we are trying to download an item */
	final boolean isDownloadPending(String fromUri) {
		// Null-safe on both the set and the URL, so it returns false whenever nothing is pending.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private void addPendingDownload(String fromUri) {
		// The ArraySet is created on first use, and the receivers set it back to null when it
		// empties.
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/** download a file asynchronously
	 * @param fromUri the url to download
	 * @return true if a task already exists for the url, the file is already cached or we created a task
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// An in-flight URL returns true without touching the counter or the notification, so
		// repeated requests do not stack foreground counts.
		if (isDownloadPending(fromUri)) return true;

		// Without a map or a URL nothing can be tracked, so false is returned before any state
		// changes.
		if (currentCacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

		// skip downloading if already downloaded and overwrite not requested
		if (!overwrite && currentCacheMap.isDownloaded(fromUri)) {
			// Already downloaded and the file still on disk: the item is marked READY, listeners
			// hear ALREADY_IN_CACHE, and the network is skipped; a recorded path whose file is
			// gone falls through to a fresh download.
			String toPath = currentCacheMap.getPath(fromUri);
			File f = new File(toPath);
			if (f.exists()) {
				currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
				// finished
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, toPath);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}

		// With no network no state changes and false is returned.
		if (NetworkChecker.isAvailable()) {
			// show the download notification in the foreground
			Notification downloadNotification = getNotificationBuilder().setContentText("").build();
			// The counter rises before startForeground, and the receivers lower it again when this
			// download's DOWNLOADED, CANCELLED or ERROR broadcast arrives.
			++activeDownloads;
			startForeground(R.id.audio_download_notification, downloadNotification);

			// Setting QUEUED goes through statusCallback, which broadcasts the change and marks
			// the map unsaved.
			currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

			// we need our dir, we may have just been installed
			(new File(currentCacheMap.getDirectory())).mkdirs();
			// The map makes up the destination path and stores it, so the downloader and later
			// lookups read the same path from the map.
			String toPath = currentCacheMap.createPath(fromUri);
			currentCacheMap.setPath(fromUri, toPath);

			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadIntent.putExtra(EXTRA_TO_PATH, currentCacheMap.getPath(fromUri));
			// Requests audio through the Accept header and lists text/html as a type the
			// downloader should not accept.
			downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
			// Tags the request with the current file name and the time, so results and cancels can
			// be matched to the cache they belong to.
			downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
			downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			if (autoplayIntent != null) downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			// The downloader always gets overwrite false; the overwrite argument of this method
			// only decides whether the already-cached shortcut above is skipped.
			downloadIntent.putExtra(EXTRA_OVERWRITE, false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

			startService(downloadIntent);
			// Recorded only after the service start is requested, and only on this path, so
			// refused requests never enter the pending set.
			addPendingDownload(fromUri);
			return true;
		}

		return false;
	}

	public final void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items are cancelled; the change to CANCELLED happens later,
		// when the downloader answers with its cancelled broadcast.
		if (currentCacheMap == null || fromUri == null || fromUri.length() <= 0) return;
		CacheItem.CacheStatus status = currentCacheMap.getStatus(fromUri);
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
			Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(),
					FileDownloader.class);
			cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
			cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

			startService(cancelIntent);
		}
	}

	public final boolean downloadFile(String fromUri) {
		// Shorthand for download with no overwrite and no autoplay.
		return download(fromUri, false, false, null);
	}

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false for no map, no URL or an item that is not downloaded; true otherwise,
        // including when the path is empty and nothing is done.
        if (currentCacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (currentCacheMap.isDownloaded(fromUri)) {
            final String path = currentCacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                // FileDeleteTask reports back through the listener; the item is reset to not saved
                // and READY only on success, and otherwise an error naming the path is broadcast.
                if (f.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean ok) {
                            if (ok) {
                                currentCacheMap.setSaved(fromUri, false);
                                currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
					return true;
                } else {
                    // A file already missing from disk is reset at once, with no delete and no
                    // deleted broadcast.
                    currentCacheMap.setSaved(fromUri, false);
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
	}

	/** broadcaster for BROADCAST_DELETED events */
	final void broadcastDeleted(String key, String path) {
		// Deleted and downloaded broadcasts carry the URL key in EXTRA_FROM_URI, whereas error and
		// status broadcasts put it in EXTRA_FILE, so listeners must read the extra that matches
		// each action.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/** broadcaster for BROADCAST_DOWNLOADED events */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/** broadcaster for BROADCAST_ERROR events */
	final void broadcastError() {
		// An empty EXTRA_FILE marks an error not tied to a particular item; it is sent for failed
		// saves and loads and for download errors without a message.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/** broadcaster for BROADCAST_ERROR events with a message */
	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	/** broadcaster for BROADCAST_LOADED events */
	final void broadcastLoaded(String fileName) {
		// Sent after a load is selected or a temporary cache merged, naming the loaded file.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/** broadcaster for BROADCAST_CANCELLED events */
	final void broadcastCancelled(String fileName) {
		// Sent for a cancelled save or load, and only when the cancelled name matched the one in
		// flight.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/** broadcaster for BROADCAST_STATUS_CHANGE events */
	private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name string, which receivers can turn back with
		// CacheStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so progress updates change the same builder the foreground
		// notification came from; ongoing and alert-once keep it persistent and silent after its
		// first showing.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/** receiver for events from FileDownloader */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * LocalBroadcastManager delivers on the main thread, and this receiver updates the
		 * counters and sets without locking. A result counts for the active map when its tagged
		 * file is the current one or its URL is tracked in the current map.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrentCache = filename != null && filename.equals(currentFileName);

			// No return follows this branch, but none of the later action checks can match, so
			// control simply falls through.
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCacheMap.isTracked(fromUri))) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Adding the URL here also covers downloads this instance did not start; their
					// end still lowers the counter, and the clamp keeps it from going below zero.
					addPendingDownload(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
					downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Tracked URLs count even when the tagged file differs, so both this block and
					// the updater block below can run for one broadcast.
					boolean isActiveDownload = isCurrentCache || currentCacheMap.isTracked(fromUri);

					if (isActiveDownload) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The saved flag is set first, then DOWNLOADED, whose status change stamps
						// lastChangeTime so the later saveIfChanged writes this entry.
						currentCacheMap.setSaved(fromUri, true);
						currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						// start autoplay after updating is complete
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						// Autoplay fires right after the map is updated; a PendingIntent its
						// creator has already cancelled is ignored.
						if (autoplay) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
							}
						}

						// Read before the URL leaves the pending set, since isDownloadPending
						// would be false afterwards.
						boolean checkSilence = isCurrentCache || isDownloadPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);

						if (checkSilence) {
							// if we aren't waiting on any more we're done and leave the foreground
							--activeDownloads;
							// Example: two started downloads give a count of 2; the first end
							// leaves 1 and keeps the notification, and the second reaches 0, saves
							// any changes, and stopForeground(true) removes the notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Results for another cache file go to AudioCacheUpdater, which reports back
					// through AudioCacheUpdaterReceiver; a missing file name, URL or path skips
					// this step.
					if (!isCurrentCache) {
						// the download belongs to another cache file, let the updater record it
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent updateIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
								getApplicationContext(), AudioCacheUpdater.class);
							// Copying the downloader's extras carries its autoplay flag and
							// PendingIntent along; the explicit extras that follow replace any
							// with the same keys.
							if (intent != null) updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							updateIntent.putExtra(EXTRA_KEY, fromUri);
							updateIntent.putExtra(EXTRA_PATH, toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
				return;
			}

			if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCacheMap.isTracked(fromUri))) {
					// Sizes arrive as longs and default to 0 when absent.
					long nBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
					long nBytesTotal = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);

					String title = "";
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					if (path != null) {
						title = path;
						// Only the last path segment is shown, searching for '/' first and then
						// '\\'; for example a/b/song.mp3 becomes song.mp3, and a path with no
						// separator is shown whole.
						int pos = title.lastIndexOf('/');
						if (pos < 0) pos = title.lastIndexOf('\\');
						if (pos >= 0) title = title.substring(pos + 1);
					}
					Notification downloadNotification = getNotificationBuilder()
							.setContentText(title)
							.setProgress((int) nBytesTotal, (int) nBytes, false)
							.build();

					// Reusing the foreground notification id replaces that notification instead of
					// adding a second one.
					notificationManager.notify(R.id.audio_download_notification, downloadNotification);
				}
				return;
			}

			if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCacheMap.isTracked(fromUri))) {
					// Unlike a finished download, a cancel sends no download broadcast and leaves
					// the saved flag alone; the CANCELLED status change is still broadcast by
					// statusCallback.
					currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					boolean checkSilence = isCurrentCache || isDownloadPending(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					if (checkSilence) {
						// if we aren't waiting on any more we're done and leave the foreground
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCacheMap.isTracked(fromUri))) {
                    // The status is set to ERROR first, then a general error broadcast follows
                    // whose EXTRA_FILE holds the downloader's message when one was given.
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Pending bookkeeping and the foreground count are settled the same way for
                    // finished, cancelled and failed downloads.
                    boolean checkSilence = isCurrentCache || isDownloadPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (checkSilence) {
                        // if we aren't waiting on any more we're done and leave the foreground
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

		}
	}

	/** receiver for events from AudioCacheSaver */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Only a result for savingFileName is acted on; results for other names, such as an
		 * earlier save replaced by a newer one, are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (SAVER_BROADCAST_SAVED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// lastSaveTime moves only on success, so after a cancel or an error the
					// changes stay unsaved and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// pending load request exists, start it after saving has finished
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}

			if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					// Cancel and error clear the in-flight name the same way, so the next save of
					// that file is no longer blocked.
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// pending load request exists, start it after saving has finished
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}

			if (SAVER_BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// pending load request exists, start it after saving has finished
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
		}
	}

	/** receiver for events from AudioCacheLoader */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Two modes, chosen by EXTRA_MERGE_AND_DELETE: a temporary cache is merged with the active
		 * one and then discarded, while a normal load becomes the current cache only if its file
		 * is still current.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An unnamed result cannot be matched to a request and is ignored.
				if (filename == null || filename.length() <= 0) return;

				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					// this was a temporary cache, we finished loading and viewing it
					boolean merging = false;
					// Example: with a.cache current and temporary b.cache loaded,
					// merge(currentCacheMap) is called on b's map, which then becomes current and
					// is registered under a.cache, while currentFileName stays a.cache.
					if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
						// merge with current cache
						AudioCacheMap cacheMap = getCacheMap(filename);
						if (cacheMap != null) {
							if (cacheMap != null) {
								cacheMap.deleteListener = deleteCallback;
								cacheMap.statusListener = statusCallback;
								if (cacheMap != currentCacheMap && currentCacheMap != null) {
									cacheMap.merge(currentCacheMap);
								}
								currentCacheMap = cacheMap;
								putCacheMap(currentFileName, currentCacheMap);
							}
							// getFileStreamPath resolves the name inside the app's private files
							// directory; the delete result is not checked.
							File f = getFileStreamPath(filename);
							final String p = f.getAbsolutePath();
							if (f.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
									@Override
									public final void onDeleteResult(boolean ok) {
									}
								});
								task.execute(p);
							}
							// The not-found flag and the registry removal keep b.cache from being
							// loaded or looked up again.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);

							merging = true;
						}
					}

					if (merging) {
						lastChangeTime = System.currentTimeMillis(); // allow a save so the new entries are actually saved
						// Listeners hear BROADCAST_LOADED only when a merge happened; a temporary
						// load of the current file or of an unregistered map sends nothing.
						broadcastLoaded(filename);
					}
				} else {
					// load into current cache
					if (filename.equals(currentFileName)) {
						// A load for a file that is no longer current is ignored; otherwise the
						// registered map is selected with saveOldCache true, so merge is called
						// when that map is not the one already current.
						selectCacheFile(filename, true);
						if (filename.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis(); // allow a save so the new entries are actually saved
						broadcastLoaded(filename);
						// Cleared last, so a repeated LOAD_CACHE for the same file can start
						// again.
						loadingFileName = "";
					}
				}
				return;
			}

			if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing temporary file is only flagged and never reported, while a missing
				// current file is reported as a plain error if it is the load in flight.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					// this was a temporary cache, don't report "not found" errors, just store the not found state
					markNotFound(AudioCacheService.this, filename);
				} else {
					// load into current cache
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}

			if (LOADER_BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// errors of a temporary cache are not reported
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					// load into current cache
					if (filename != null && filename.equals(loadingFileName)) {
						// Errors of a normal load clear the in-flight name so the file can be
						// requested again.
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}

			if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Cancels are matched only against loadingFileName, which loadCacheFile never
				// sets, so a cancelled temporary load is reported only when its name equals the
				// normal load in flight.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			}
		}
	}

	/** receiver for events from AudioCacheUpdater */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles results for downloads recorded into another cache file; unlike the downloader
		 * receiver, it does not touch currentCacheMap.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UPDATER_BROADCAST_SAVED.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0) return;
				String path = intent.getStringExtra(EXTRA_PATH);

				// start autoplay after updating is complete
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				// Autoplay for another file's download is sent only once the updater has recorded
				// it.
				if (autoplay) {
					final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}

				// BROADCAST_DOWNLOADED is sent whether or not the key was pending; only a pending
				// key leaves the pending set and lowers the foreground count.
				boolean checkSilence = isDownloadPending(key);
				if (isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(key, path);

					if (checkSilence) {
						// if we aren't waiting on any more we're done and leave the foreground
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				} else {

					broadcastDownloaded(key, path);
				}
				return;
			}

			if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0) return;
				// Cancel and error send no broadcast; they only settle pending and foreground
				// bookkeeping for a pending key.
				boolean checkSilence = isDownloadPending(key);
				if (isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					if (checkSilence) {
						// if we aren't waiting on any more we're done and leave the foreground
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if (UPDATER_BROADCAST_ERROR.equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0) return;
				boolean checkSilence = isDownloadPending(key);
				if (isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}

					if (checkSilence) {
						// if we aren't waiting on any more we're done and leave the foreground
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	// caching implementation

	/** load a cache file from disk to merge it into the current cache */
	public final void loadCacheFile(String fileName) {
		// Callers must pass a non-null name, since its length is read first; empty names, names
		// flagged not found and the current file are all skipped.
		if (fileName.length() <= 0) return;

		boolean notFound = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(PREF_TAG, MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		if (notFound || fileName.equals(currentFileName)) return;

		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// The merge flag makes AudioCacheLoaderReceiver fold the loaded map into the current one
		// and delete the file; loadingFileName is left alone, so this never blocks or replaces a
		// normal load.
		loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(loadIntent);
	}

	public final void setDownloadProgress(String fromUri, int progress) {
		// These three setters write through to the current map and do nothing when there is none,
		// as after onDestroy.
		if (currentCacheMap != null) currentCacheMap.setProgress(fromUri, progress);
	}

	public final void setCacheStatus(String fromUri, CacheItem.CacheStatus status) {
		if (currentCacheMap != null) currentCacheMap.setStatus(fromUri, status);
	}

	public final void setSaved(String fromUri, boolean saved) {
		if (currentCacheMap != null) currentCacheMap.setSaved(fromUri, saved);
	}

	/** set the current audio cache to use, saving the old cache and loading the new one */
	public final void setCurrentFile(String fileName) {
		// Callers must pass a non-null name. Example: with a.cache current,
		// setCurrentFile(b.cache) registers and saves a's map under a.cache and then selects
		// b.cache without merging; with no file current yet, b.cache is selected with merging
		// instead.
		if (fileName.length() <= 0) return;
		if (currentCacheMap != null) {
			if (fileName.equals(currentFileName)) return;
			if (currentFileName == null || currentFileName.length() <= 0) {
				selectCacheFile(fileName, true);
				return;
			}

			putCacheMap(currentFileName, currentCacheMap);
			saveCacheFile(currentFileName);
		}

		// Also reached when currentCacheMap is null, as after onDestroy; then nothing is saved and
		// the new file is selected directly.
		selectCacheFile(fileName, false);
	}

	/** get a CacheItem with path and status information for a URL (an empty item if no cache is active) */
	public final CacheItem getCacheItem(String fromUri) {
		// Lookups read only the current map and return neutral values without one: an empty item,
		// false, or an empty path.
		if (currentCacheMap != null) {
			return currentCacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	/** returns true if a url is in the cache (and we may have a file) */
	public final boolean isTracked(String fromUri) {
		if (currentCacheMap != null) {
			return currentCacheMap.isTracked(fromUri);
		}
		return false;
	}

	/** returns true if the file for a url has been previously downloaded */
	public final boolean isDownloaded(String fromUri) {
		if (currentCacheMap != null) {
			return currentCacheMap.isDownloaded(fromUri);
		}
		return false;
	}

	/** returns the path to the downloaded file */
	public final String getFilePath(String fromUri) {
		// An empty string, not null, means no path when no map is active.
		if (currentCacheMap != null) {
			return currentCacheMap.getPath(fromUri);
		}
		return "";
	}
}
