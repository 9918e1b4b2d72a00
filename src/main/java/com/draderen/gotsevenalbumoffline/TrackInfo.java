package com.draderen.gotsevenalbumoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of a local audio file */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;

    /** the file's tags, or null when it has none; a RuntimeException when the file can't be read */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Throws for a file it can't open (IllegalArgumentException in the tests); the
            // exception propagates after release.
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A missing tag is null. The result is null only when all four tags are missing, so a
            // non-null TrackInfo can still have null fields.
            if (info.artist == null && info.album == null && info.year == null && info.genre == null) {
                return null;
            }
            return info;
        } finally {
            // Runs on every path, including after an exception.
            retriever.release();
        }
    }
}
