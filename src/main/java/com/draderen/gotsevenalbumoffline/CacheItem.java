package com.draderen.gotsevenalbumoffline;

/** Where the file of a URL is cached and how far its download is */
public class CacheItem {
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * Empty, never null, while nothing is stored. isDownloaded needs a non-empty path.
	 */
	public String path = "";
	public CacheStatus status = CacheStatus.READY;
	/** true once the file has been downloaded and stored at path */
	public boolean saved;
	/**
	 * Set as given; nothing here bounds it.
	 */
	public int progress;

	/** an item for a URL that no cache tracks */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
