package com.draderen.gotsevenalbumoffline;

import android.app.Activity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric, the host, launches the album screen named by -Dalbum (Audio471013
 * unless told) and this prints the tracks it lists.  mvn -q test -Dtest=StartApp -Dalbum=Audio472452
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String album = System.getProperty("album", "Audio471013");
        Host host = new Host();
        // The album class must be an Activity (asSubclass throws otherwise) and an AlbumActivity,
        // or the cast fails.
        AlbumActivity activity = (AlbumActivity) Robolectric.buildActivity(
                Class.forName(StartApp.class.getPackage().getName() + "." + album).asSubclass(Activity.class)).setup().get();
        // Runs the services and broadcasts that setup started, so the list is filled before it is
        // read.
        host.run();
        System.out.println(activity.getTitle());
        ListAdapter tracks = activity.getListAdapter();
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println((i + 1) + ". " + tracks.getItem(i));
        }
    }
}
