package com.draderen.gotsevenalbumoffline;

/** Keeps the files of URLs in a local cache, downloading them once */
public interface CacheManager {

	/** told of each change of a cached item's status */
	interface StatusListener {
		/**
		 * AudioCacheMap calls this only when the new status differs from the old one.
		 */
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	/** select the cache file whose entries are used */
	void setCurrentFile(String fileName);

	/** start downloading the URL into the cache; false when it can't be downloaded now */
	boolean downloadFile(String fromUri);

	/**
	 * AudioCacheMap's rule: saved with a non-empty path.
	 */
	boolean isDownloaded(String fromUri);

	String getFilePath(String fromUri);
}
