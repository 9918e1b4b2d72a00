package com.draderen.gotsevenalbumoffline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An audio cache: the CacheItem of each URL, saved to and loaded from an app-private file */
public class AudioCacheMap {

	/**
	 * One shared map with no delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** told whether a file that a merge made redundant could be deleted */
	public interface DeleteListener {
		void onDeleteFinished(String key, String path, boolean ok);
	}

	CacheManager.StatusListener statusListener;
	DeleteListener deleteListener;
	/**
	 * Concurrent, so load, save and merge can iterate while other threads change entries. Null
	 * keys and values are rejected.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** add the entries saved in the file, until cancelled; FileNotFoundException when there is none */
	void load(Context context, String fileName, CancelSignal signal) throws IOException {
		try {
			JSONObject json = new JSONObject(PrivateFiles.read(context, fileName));
			// A cancel stops reading but keeps the entries already put.
			for (Iterator<String> keys = json.keys(); keys.hasNext() && !signal.isCancelled(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.path = entry.getString("path");
				// valueOf throws IllegalArgumentException for an unknown name. Like a JSON error,
				// this becomes an IOException, and the entries read so far stay.
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.saved = entry.getBoolean("saved");
				item.progress = entry.getInt("progress");
				items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			// FileNotFoundException is not caught here and reaches the caller as it is.
			throw new IOException("unreadable audio cache " + fileName, e);
		}
	}

	/** write the entries to the file unless cancelled before they are all written down */
	void save(Context context, String fileName, CancelSignal signal) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				// Returning here leaves the file as it was. Callers tell this apart from a save by
				// checking the signal.
				if (signal.isCancelled()) return;
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
						.put("path", item.path)
						.put("status", item.status.name())
						.put("saved", item.saved)
						.put("progress", item.progress));
			}
			PrivateFiles.write(context, fileName, json.toString());
		} catch (JSONException e) {
			throw new IOException("unwritable audio cache " + fileName, e);
		}
	}

	/** take the other cache's items this one lacks; of two downloaded files for one URL keep this one's */
	void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String key = entry.getKey();
			final String otherPath = entry.getValue().path;
			// An untracked key takes the other map's CacheItem object itself, so both maps then
			// share it.
			if (!isTracked(key)) {
				items.put(key, entry.getValue());
			} else if (isDownloaded(key) && other.isDownloaded(key) && !getPath(key).equals(otherPath)) {
				new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
					@Override
					public final void onDeleteResult(boolean ok) {
						if (deleteListener != null) deleteListener.onDeleteFinished(key, otherPath, ok);
					}
				}).execute(otherPath);
			}
		}
	}

	/** the folder the downloaded files are kept in */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "GOT7AlbumOffline").getAbsolutePath();
	}

	/** a path in the cache folder named after the URL */
	String createPath(String url) {
		return new File(getDirectory(), url.replaceAll("[^A-Za-z0-9.-]", "_")).getAbsolutePath();
	}

	/** the URL's item, or an empty one when it is not tracked */
	CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A new empty item each time. Changes to it are not kept.
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem track(String key) {
		// computeIfAbsent is atomic, so concurrent setters on a new key share one item.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}

	boolean isTracked(String key) {
		return items.containsKey(key);
	}

	boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		// A saved item with an empty path does not count as downloaded.
		return item != null && item.saved && item.path.length() > 0;
	}

	String getPath(String key) {
		return getItem(key).path;
	}

	void setPath(String key, String path) {
		track(key).path = path;
	}

	CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item = track(key);
		// The listener hears only real changes. Setting the same status twice gives one callback.
		if (item.status == status) return;
		item.status = status;
		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	void setProgress(String key, int progress) {
		track(key).progress = progress;
	}

	void setSaved(String key, boolean saved) {
		track(key).saved = saved;
	}
}
