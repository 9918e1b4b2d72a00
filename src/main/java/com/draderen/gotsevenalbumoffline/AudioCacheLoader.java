/*
 * Loads an audio cache map from a named file on the IntentService worker thread, publishes it
 * through AudioCacheService.putCacheMap, and reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR as
 * local broadcasts. Result broadcasts copy the request's extras so a receiver can match each one
 * to its request. A CANCEL intent is caught in onStartCommand on the main thread, where it trips
 * the cancel signal of the load in progress and stops the service.
 */
package com.draderen.gotsevenalbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

	/**
	 * Cancel signal of the load currently running; onStartCommand and onDestroy use it to stop
	 * that load from the main thread.
	 */
	private CancelSignal cacheTask;
	private LocalBroadcastManager broadcaster;


	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (this.cacheTask != null) {
			this.cacheTask.cancel();
			this.cacheTask = null;
		}
		super.onDestroy();
	}

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// a cancel is handled in onStartCommand; it is no load request
		if ("com.example.gotsevenalbumoffline.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) return;
		final String filename = intent.getStringExtra(
				"com.example.gotsevenalbumoffline.extra.FILENAME"
				);
		// A missing or empty file name is reported as ERROR, with the request's extras copied.
		if (filename == null || filename.length() <= 0) {
			final Intent i = new Intent();
			i.setAction("com.example.gotsevenalbumoffline.AudioCacheLoader.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent == null) {
				this.broadcaster.sendBroadcast(i);
			} else {
				i.putExtras(intent);
				this.broadcaster.sendBroadcast(i);
			}
		} else {
			// A fresh signal for each request, so cancelling an earlier load does not mark this
			// one cancelled.
			this.cacheTask = new BasicCancelSignal();
			try {
				final AudioCacheMap map = new AudioCacheMap(null);
				// The signal is passed into load so the read can stop early; the map is published
				// only when the load was not cancelled.
				map.load(this, filename, this.cacheTask);
				if (this.cacheTask.isCancelled()) {
					final Intent i = new Intent();
					i.setAction("com.example.gotsevenalbumoffline.AudioCacheLoader.broadcast.CANCELLED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						i.putExtras(intent.getExtras());
					}
					i.putExtra("com.example.gotsevenalbumoffline.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(i);
				} else {
					AudioCacheService.putCacheMap(filename, map);
					final Intent i = new Intent();
					i.setAction("com.example.gotsevenalbumoffline.AudioCacheLoader.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						i.putExtras(intent.getExtras());
					}
					this.broadcaster.sendBroadcast(i);
				}
			} catch (final FileNotFoundException e) {
				// A missing file is reported separately from other I/O errors, which go out as
				// ERROR.
				final Intent i = new Intent();
				i.setAction("com.example.gotsevenalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					i.putExtras(intent.getExtras());
					this.broadcaster.sendBroadcast(i);
				} else {
					this.broadcaster.sendBroadcast(i);
				}
			} catch (final IOException e) {
				e.printStackTrace();
				final Intent i = new Intent();
				i.setAction("com.example.gotsevenalbumoffline.AudioCacheLoader.broadcast.ERROR");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent == null) {
					this.broadcaster.sendBroadcast(i);
				} else {
					i.putExtras(intent.getExtras());
					this.broadcaster.sendBroadcast(i);
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				// Runs before the intent is queued, so the cancel reaches a load the worker is
				// still running; the intent still goes to super, and onHandleIntent later skips
				// it.
				if (action.equals("com.example.gotsevenalbumoffline.AudioCacheLoader.action.CANCEL")) {
					if (this.cacheTask != null) {
						this.cacheTask.cancel();
					}
					this.stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
