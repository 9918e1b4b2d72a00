/*
 * Delivers the audio file for a URL to a DialogCallback. When CacheManager reports the URL
 * downloaded and the file still exists, the file is handed over at once; otherwise a download is
 * requested. For a download, a one-shot local BroadcastReceiver is registered before CacheManager
 * is asked to start, then waits for a broadcast naming this URL. A finished or already-cached
 * download yields the file, while an ERROR status change yields a failure. Every failure calls
 * onStatus and then onLoaded with a null-file LoadResult, so onLoaded ends each load that
 * completes.
 */
package com.draderen.gotsevenalbumoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/** Gets a track's audio file into the cache and hands it to a callback */
public class ResultLoader {

    /** the download failed */
    static final int STATUS_FAILED = -1;
    /** no network: the download was refused */
    static final int STATUS_NO_NETWORK = -3;

    private static final String BROADCAST_STATUS_CHANGE = "com.example.gotsevenalbumoffline.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DOWNLOADED = "com.example.gotsevenalbumoffline.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.example.gotsevenalbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String EXTRA_FROM_URI = "com.example.gotsevenalbumoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.gotsevenalbumoffline.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.example.gotsevenalbumoffline.extra.FILE";
    private static final String EXTRA_STATUS = "com.example.gotsevenalbumoffline.extra.STATUS";

    /** Told of the loaded file, and before that of a failure */
    interface DialogCallback {
        void onLoaded(LoadResult loadResult);

        void onStatus(String message, int status);
    }

    private final LocalBroadcastManager broadcastManager;
    private final CacheManager cacheManager;

    ResultLoader(Context context, CacheManager cacheManager) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.cacheManager = cacheManager;
    }

    /** hand the cached file of the URL to the callback, downloading it first when needed */
    void load(final String location, final DialogCallback callback) {
        // A cache entry whose file has since vanished from disk falls through to a fresh download
        // instead of handing out a missing file.
        if (cacheManager.isDownloaded(location)) {
            File file = new File(cacheManager.getFilePath(location));
            if (file.exists()) {
                callback.onLoaded(new LoadResult(file));
                return;
            }
        }
        // Captures location and callback; it unregisters itself on the first broadcast that
        // settles this URL, so later broadcasts for the same URL do not reach the callback again.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status changes for other URLs, or with any status but ERROR, are ignored and the
                // receiver keeps waiting.
                if (BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                    if (location.equals(intent.getStringExtra(EXTRA_FILE))
                            && CacheItem.CacheStatus.ERROR.name().equals(intent.getStringExtra(EXTRA_STATUS))) {
                        broadcastManager.unregisterReceiver(this);
                        fail(location, STATUS_FAILED, callback);
                    }
                } else if (location.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onLoaded(new LoadResult(new File(intent.getStringExtra(EXTRA_TO_PATH))));
                }
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before downloadFile, so the receiver is already in place for any broadcast
        // the download sends about this URL.
        broadcastManager.registerReceiver(receiver, filter);
        // When downloadFile starts nothing, the receiver is removed at once and the failure is
        // reported as STATUS_NO_NETWORK whatever the reason.
        if (!cacheManager.downloadFile(location)) {
            broadcastManager.unregisterReceiver(receiver);
            fail(location, STATUS_NO_NETWORK, callback);
        }
    }

    /**
     * onStatus comes first and onLoaded with a null file second, so a callback learns of the
     * failure before the load ends.
     */
    private static void fail(String location, int status, DialogCallback callback) {
        callback.onStatus(location, status);
        callback.onLoaded(new LoadResult(null));
    }
}
