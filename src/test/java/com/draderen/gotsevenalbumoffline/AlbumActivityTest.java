/*
 * Runs the six album activities under Robolectric against a TestServer on port 8765, which serves
 * one playable WAV and one 404 for album 471013. Host keeps every started intent in host.started,
 * and the tests count those by action suffix or component class. Those counts show how often
 * playlists are expanded or loaded and how often a download runs. Each test launches an activity,
 * clicks or long-clicks its ListView, calls host.run(), then checks the list, the private files,
 * the media player, toasts or dialogs.
 */
package com.draderen.gotsevenalbumoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/** The album screens, run as a user runs them, with the audio server on this machine */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    private TestServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Putting null for the album's cache map drops any map kept in memory from an earlier
        // test, so a track downloaded there is not already cached here.
        AudioCacheService.putCacheMap("Audio471013.cache", null);
        // Track 1 of album 471013 gets a 200 audio response and track 2 a 404, giving one path
        // that plays and one that fails.
        server = new TestServer(8765)
                .serve("/471013/1.wav", 200, "audio/wav", "RIFF placeholder audio".getBytes(), null)
                .serve("/471013/2.wav", 404, "text/plain", "refused".getBytes(), null);
        // Every media source reports 1000 ms of audio and no preparation delay, so the player
        // starts on the fake WAV bytes.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new Host();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * setup() takes the activity through creation to resumed; host.run() is called before
     * returning, so assertions see the activity after the work it started.
     */
    private <T extends AlbumActivity> T launch(Class<T> album) {
        T activity = Robolectric.buildActivity(album).setup().get();
        host.run();
        return activity;
    }

    private static String[] titles(ListAdapter list) {
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = list.getItem(i).toString();
        return titles;
    }

    /**
     * Matches by suffix: "action.EXPAND" counts every started intent whose action ends with it,
     * and intents without an action are skipped.
     */
    private List<String> handled(String suffix) {
        return host.started.stream().map(Intent::getAction).filter(a -> a != null && a.endsWith(suffix)).collect(Collectors.toList());
    }

    @Test
    public void eachAlbumListsItsTracksExpandedOnceThenLoaded() {
        // Parallel lists: titleArrays[i] holds the titles expected for albums.get(i).
        int[] titleArrays = {R.array.album_471013_titles, R.array.album_472452_titles, R.array.album_472455_titles,
                R.array.album_472457_titles, R.array.album_472459_titles, R.array.album_472461_titles};
        List<Class<? extends AlbumActivity>> albums = List.of(Audio471013.class, Audio472452.class, Audio472455.class,
                Audio472457.class, Audio472459.class, Audio472461.class);
        for (int i = 0; i < albums.size(); i++) {
            String[] expected = host.app.getResources().getStringArray(titleArrays[i]);
            assertArrayEquals(expected, titles(launch(albums.get(i)).getListAdapter()));
            assertTrue(host.app.getFileStreamPath(albums.get(i).getSimpleName() + ".playlist").exists());
            // host.started grows across albums, so counts are cumulative: after album i there are
            // i + 1 expands in all.
            assertEquals(i + 1, handled("action.EXPAND").size());

            // The second launch finds the saved .playlist file, so it starts no new expand.
            assertArrayEquals(expected, titles(launch(albums.get(i)).getListAdapter()));
            assertEquals(i + 1, handled("action.EXPAND").size());
            // The two launches of each album add two LOAD intents in all, so after album i the
            // count is 2i + 2, e.g. 6 after the third album (i = 2).
            assertEquals(2 * i + 2, handled("action.LOAD").size());
        }
    }

    @Test
    public void aTappedTrackIsDownloadedOnceAndPlayedOrItsErrorShown() {
        Audio471013 activity = launch(Audio471013.class);
        ListView list = activity.getListView();
        // Two taps on the same track both play the cached file, but FileDownloader is started only
        // once, so the second tap is served from the cache.
        for (int tap = 1; tap <= 2; tap++) {
            shadowOf(list).performItemClick(0);
            host.run();
            AudioService player = host.service(AudioService.class);
            assertTrue(player.player.isPlaying());
            File file = new File(activity.cacheManager.getFilePath("http://localhost:8765/471013/1.wav"));
            // The last started intent carries the cached file's URI, not the server URL.
            assertEquals(Uri.fromFile(file), host.started.get(host.started.size() - 1).getData());
            assertEquals(1, host.started.stream().filter(i -> i.getComponent().getClassName().endsWith("FileDownloader")).count());
        }

        // Track 2 gets a 404 from the server, so a toast names its URL instead of playing it.
        shadowOf(list).performItemClick(1);
        host.run();
        assertEquals(activity.getString(R.string.unable_to_load_track, "http://localhost:8765/471013/2.wav"),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Long-clicks a track and waits until the progress dialog is replaced or a toast appears.
     * Returns the AlertDialog's message, or null when the latest dialog is still the progress
     * dialog, which by the wait condition means a toast was shown.
     */
    private String trackInfo(Audio471013 activity, int position) throws InterruptedException {
        // Reset first, so a dialog left by an earlier call cannot end the wait.
        ShadowDialog.reset();
        ListView list = activity.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.shownToastCount() > 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void trackInfoShowsTheTagsOfADownloadedTrack() throws Exception {
        Audio471013 activity = launch(Audio471013.class);
        // Track 2 was never downloaded, so the message holds only its title and its
        // album-and-track line, with no tag lines.
        assertEquals("Back To Me\nJust Right, track 2", trackInfo(activity, 1));

        shadowOf(activity.getListView()).performItemClick(0);
        host.run();
        String path = activity.cacheManager.getFilePath("http://localhost:8765/471013/1.wav");
        // The tags registered for the cached path are what MediaMetadataRetriever returns for it;
        // genre stays unset and adds no line to the message.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "GOT7");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Just Right");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        assertEquals("Just Right\nGOT7\nJust Right\n2015\nJust Right, track 1", trackInfo(activity, 0));

        // An exception from setDataSource makes TrackInfo.read throw, and the activity answers
        // with a toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        assertEquals(null, trackInfo(activity, 0));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
