/*
 * Downloads the URL named in a request intent to a given path on the service's worker thread,
 * broadcasting locally DOWNLOADING, one PROGRESS per chunk, then DOWNLOADED, CANCELLED or ERROR.
 * Every answer carries all of the request's extras. Cancel intents are recorded in cancelTimes
 * from onStartCommand, so a download in progress can see them between chunks. A request counts as
 * cancelled when its URL has a cancel time at or after the request's timestamp.
 */
package com.draderen.gotsevenalbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads a URL to a file, one request at a time, answering AudioCacheService with broadcasts */
public class FileDownloader extends IntentService {

	/**
	 * Cancel intents are still queued by super.onStartCommand, but onHandleIntent drops them.
	 */
	private static final String ACTION_CANCEL = "com.example.gotsevenalbumoffline.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADED = "com.example.gotsevenalbumoffline.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.example.gotsevenalbumoffline.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.example.gotsevenalbumoffline.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_CANCELLED = "com.example.gotsevenalbumoffline.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.example.gotsevenalbumoffline.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.example.gotsevenalbumoffline.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.example.gotsevenalbumoffline.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.example.gotsevenalbumoffline.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.gotsevenalbumoffline.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * A request lacking a timestamp counts as 0, so any recorded cancel for its URL cancels it; a
	 * cancel lacking one uses the current time.
	 */
	private static final String EXTRA_TIMESTAMP = "com.example.gotsevenalbumoffline.extra.TIMESTAMP";
	private static final String EXTRA_PROGRESS_BYTES = "com.example.gotsevenalbumoffline.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.example.gotsevenalbumoffline.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.example.gotsevenalbumoffline.extra.ERROR_MESSAGE";

	/** URL -> when its download was cancelled: downloads asked for until then are cancelled */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * Set in onCreate and used from the worker thread.
	 */
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Cancelling is handled here because onHandleIntent runs the queued downloads one at a time
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null) {
				// A later cancel replaces an earlier one and entries are never removed, so a
				// cancel at 1000 stops requests stamped 900 or 1000 but not 1100.
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents reach here after being recorded in onStartCommand.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// Missing extras give ERROR without a DOWNLOADING broadcast.
		if (fromUri == null || toPath == null) {
			broadcastError(intent, "nothing to download");
			return;
		}
		// Checked before connecting, so a request cancelled while queued sends only CANCELLED.
		if (isCancelled(intent, fromUri)) {
			broadcaster.sendBroadcast(answer(BROADCAST_CANCELLED, intent));
			return;
		}
		broadcaster.sendBroadcast(answer(BROADCAST_DOWNLOADING, intent));

		File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) connection.setRequestProperty("Accept", accept);
			// Anything but 200 is an error, other 2xx codes included; a 404 gives "<url>: HTTP
			// 404" plus the server's message. No file is opened yet.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing header becomes "".
			String mimeType = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				broadcastError(intent, fromUri + ": unacceptable type " + mimeType);
				return;
			}
			// -1 when the length is unknown, passed on unchanged as the total.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			// Both streams are closed before the cancel check below; opening the output truncates
			// any file at toPath.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				// Cancel is checked after each read, so the chunk read after a cancel is not
				// written. A 1 MiB body gives at least 16 progress broadcasts, more if reads
				// return short.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(intent, fromUri); ) {
					out.write(buffer, 0, n);
					bytes += n;
					broadcaster.sendBroadcast(answer(BROADCAST_PROGRESS, intent)
							.putExtra(EXTRA_PROGRESS_BYTES, bytes)
							.putExtra(EXTRA_TOTAL_BYTES, total));
				}
			}
			// The loop may have ended by cancel, or a cancel may come after the last read; either
			// way the partial file is deleted.
			if (isCancelled(intent, fromUri)) {
				file.delete();
				broadcaster.sendBroadcast(answer(BROADCAST_CANCELLED, intent));
				return;
			}
			// Sent without comparing bytes with total.
			broadcaster.sendBroadcast(answer(BROADCAST_DOWNLOADED, intent));
		} catch (IOException e) {
			// Any I/O failure, from connecting to writing, deletes the file at toPath and reports
			// the exception text.
			file.delete();
			broadcastError(intent, fromUri + ": " + e);
		} finally {
			// In finally, so the early returns also disconnect.
			if (connection != null) connection.disconnect();
		}
	}

	private boolean isCancelled(Intent request, String fromUri) {
		Long cancelTime = cancelTimes.get(fromUri);
		// A request is cancelled when a cancel time exists and is not earlier than the request's
		// timestamp.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
	}

	/** an answer carrying the request's extras */
	private static Intent answer(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers match the answer by its URL and path.
		intent.putExtras(request);
		return intent;
	}

	private void broadcastError(Intent request, String message) {
		// Only error answers add a message extra.
		broadcaster.sendBroadcast(answer(BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
	}
}
