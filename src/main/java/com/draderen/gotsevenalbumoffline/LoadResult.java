package com.draderen.gotsevenalbumoffline;

import java.io.File;

/** The outcome of loading a track: its local file, or none when it could not be had */
public class LoadResult {
    public final File file;

    /**
     * onTrackLoaded passes this on together with the last stored error text.
     */
    public LoadResult(File file) {
        this.file = file;
    }
}
