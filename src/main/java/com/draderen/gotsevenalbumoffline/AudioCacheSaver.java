package com.draderen.gotsevenalbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Saves the audio cache kept in memory under a file name to that file; answers SAVED, CANCELLED or ERROR */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.example.gotsevenalbumoffline.extra.FILENAME";

	/**
	 * Each subclass passes its own prefix, so the answers of the saver and the updater differ.
	 */
	private final String broadcastPrefix;
	CancelSignal cacheTask;
	private LocalBroadcastManager broadcaster;

	public AudioCacheSaver() {
		this("AudioCacheSaver", "com.example.gotsevenalbumoffline.AudioCacheSaver.broadcast.");
	}

	AudioCacheSaver(String name, String broadcastPrefix) {
		super(name);
		this.broadcastPrefix = broadcastPrefix;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A destroy during a save stops it before the file is written.
		if (cacheTask != null) cacheTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		// started with startForegroundService, so it must come to the foreground
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
		// Intents are handled one at a time, so this field always belongs to the intent in hand.
		cacheTask = new BasicCancelSignal();
		// The answer stays ERROR when there is no file name, no cache, or an IOException.
		String result = "ERROR";
		String fileName = cacheFileName(intent);
		try {
			AudioCacheMap cacheMap = fileName == null || fileName.length() <= 0 ? null : cacheMap(intent, fileName);
			if (cacheMap != null) {
				cacheMap.save(this, fileName, cacheTask);
				// save returns normally when cancelled, so only the signal tells CANCELLED from
				// SAVED.
				result = cacheTask.isCancelled() ? "CANCELLED" : "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The notification goes away before the answer is sent.
		stopForeground(true);

		Intent answer = new Intent(broadcastPrefix + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// The answer carries all the request's extras, so a receiver can tell which file it is
		// about.
		answer.putExtras(intent);
		broadcaster.sendBroadcast(answer);
	}

	/** the name of the cache file to save */
	String cacheFileName(Intent intent) {
		return intent.getStringExtra(EXTRA_FILENAME);
	}

	/** the cache to save under that name, or null when there is none */
	AudioCacheMap cacheMap(Intent intent, String fileName) throws IOException {
		return AudioCacheService.getCacheMap(fileName);
	}
}
