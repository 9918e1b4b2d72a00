package com.draderen.gotsevenalbumoffline;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads and writes the text of the app's private files (playlists and cache indexes) */
final class PrivateFiles {

	private PrivateFiles() {
	}

	/** the text of the file; FileNotFoundException when there is none */
	static String read(Context context, String fileName) throws IOException {
		// openFileInput throws FileNotFoundException when the file does not exist; the stream is
		// closed in every case.
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// With a non-empty buffer, read returns at least one byte or -1, so > 0 stops only at
			// the end.
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
			// Decoded once at the end, so a UTF-8 character split across two reads stays whole.
			return new String(text.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	static void write(Context context, String fileName, String text) throws IOException {
		// MODE_PRIVATE replaces any existing content.
		try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
