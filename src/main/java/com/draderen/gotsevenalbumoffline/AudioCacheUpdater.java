package com.draderen.gotsevenalbumoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download in a cache file that is not the current one, and saves that file */
public class AudioCacheUpdater extends AudioCacheSaver {

	private static final String ACTION_SET_DOWNLOADED = "com.example.gotsevenalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.gotsevenalbumoffline.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.example.gotsevenalbumoffline.extra.KEY";
	private static final String EXTRA_PATH = "com.example.gotsevenalbumoffline.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", "com.example.gotsevenalbumoffline.AudioCacheUpdater.broadcast.");
	}

	@Override
	String cacheFileName(Intent intent) {
		return intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
	}

	/** the cache in memory, else the one on disk, else a new one, with the download recorded */
	@Override
	AudioCacheMap cacheMap(Intent intent, String fileName) throws IOException {
		String key = intent.getStringExtra(EXTRA_KEY);
		// Returning null for another action or a missing key makes the answer ERROR.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || key == null || key.length() <= 0) return null;
		// The in-memory cache comes first, so the change lands in the map that other code already
		// uses.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		if (cacheMap == null) {
			cacheMap = new AudioCacheMap(null);
			try {
				// cacheTask is set by onHandleIntent before this runs. Load errors other than a
				// missing file propagate and give ERROR.
				cacheMap.load(this, fileName, cacheTask);
			} catch (FileNotFoundException e) {
				// a new cache file
			}
		}
		cacheMap.setPath(key, intent.getStringExtra(EXTRA_PATH));
		cacheMap.setSaved(key, true);
		// Set last, so a listener would already see the path and saved flag. A map created here
		// has no listener.
		cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
		return cacheMap;
	}
}
