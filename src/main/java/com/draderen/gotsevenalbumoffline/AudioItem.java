package com.draderen.gotsevenalbumoffline;

/** A track as an album screen lists it */
public class AudioItem {
    public final String title;
    public final String description;
    /** the URL of the track's audio file */
    public final String location;

    /**
     * location is what the album screens show as the path in the track info dialog.
     */
    public AudioItem(String title, String description, String location) {
        this.title = title;
        this.description = description;
        this.location = location;
    }

    /** the list shows the title */
    @Override
    public String toString() {
        return title;
    }
}
