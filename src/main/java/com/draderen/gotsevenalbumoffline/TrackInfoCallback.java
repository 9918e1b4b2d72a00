package com.draderen.gotsevenalbumoffline;

/** Receives the tags read from a track's file, or null when it has none */
public interface TrackInfoCallback {
    /**
     * A non-null TrackInfo can still have some tags null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
