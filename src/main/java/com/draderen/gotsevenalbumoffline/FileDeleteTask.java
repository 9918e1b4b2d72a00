package com.draderen.gotsevenalbumoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells whether all of them are gone */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onDeleteResult(boolean ok);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths) {
			File f = new File(path);
			// A file that is already gone counts as deleted. One failure makes the result false,
			// but the rest are still tried.
			ok &= f.delete() || !f.exists();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		// Runs on the main thread.
		if (listener != null) listener.onDeleteResult(ok);
	}
}
