/*
 * Exercises AudioCacheService under Robolectric, with intents sent through Host to the service and
 * to its helpers FileDownloader and AudioCacheLoader. A TestServer serves an audio file, an HTML
 * page, a 404 and, in one test, a slow file held back by a latch. Every cache broadcast is
 * recorded in arrival order in broadcasts. Each test reads outcomes from that list, from the
 * service's cache queries and from files in app storage. setUp clears the in-memory cache maps and
 * makes a.cache current, and tests needing the network off use the Network shadow, whose static
 * flag tearDown resets.
 */
package com.draderen.gotsevenalbumoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** AudioCacheService's jobs, run through its helper services as the app runs them */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, broadcast and extra names are all built from this prefix, matching the strings
     * AudioCacheService and ResultLoader use.
     */
    private static final String PREFIX = "com.example.gotsevenalbumoffline.";
    private static final byte[] AUDIO = "RIFF placeholder audio".getBytes();

    private TestServer server;
    private Host host;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Clears the in-memory map of every cache file a test touches, so one test's cache cannot
        // leak into the next through static storage.
        for (String name : new String[] {"a.cache", "b.cache", "temp.cache"}) AudioCacheService.putCacheMap(name, null);
        server = new TestServer(0)
                .serve("/track.wav", 200, "audio/wav", AUDIO, null)
                .serve("/page", 200, "text/html", "<html/>".getBytes(), null)
                .serve("/missing", 404, "text/plain", "missing".getBytes(), null);
        host = new Host();
        service = host.service(AudioCacheService.class);
        // Records the seven cache broadcasts in arrival order; tests index into this list, so its
        // order matters.
        broadcasts = Host.record(host.app, cache("DOWNLOADING"), cache("DOWNLOADED"), cache("ALREADY_IN_CACHE"), cache("ERROR"),
                cache("DELETED"), cache("LOADED"), cache("SAVED"));
        service.setCurrentFile("a.cache");
        host.run();
    }

    @After
    public void tearDown() {
        server.close();
        // Network.offline is static, so a test that switches it off must not leave later tests
        // offline.
        Network.offline = false;
    }

    /** the device's network, which a test can switch off */
    @Implements(NetworkChecker.class)
    public static class Network {
        static boolean offline;

        @Implementation
        protected static boolean isAvailable() {
            return !offline;
        }
    }

    private static String cache(String broadcast) {
        return PREFIX + "AudioCache.broadcast." + broadcast;
    }

    private Intent action(String action, String extra, String value) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value);
    }

    /**
     * reduce keeps the later element of each pair, so the last matching broadcast wins; null when
     * none was recorded.
     */
    private Intent last(String broadcast) {
        return broadcasts.stream().filter(intent -> cache(broadcast).equals(intent.getAction())).reduce((a, b) -> b).orElse(null);
    }

    private boolean received(String broadcast) {
        return last(broadcast) != null;
    }

    /**
     * Sends a DOWNLOAD request for the server path, then calls host.run(); returns the full URL
     * for later cache queries.
     */
    private String download(String path) {
        String url = server.url(path);
        host.start(action("DOWNLOAD", "FROM_URI", url));
        host.run();
        return url;
    }

    @Test
    @Config(shadows = Network.class)
    public void downloadsOnceIntoTheCacheAndAutoplays() throws Exception {
        String url = server.url("/track.wav");
        // The service should send this PendingIntent once the file is cached, and it shows up as
        // the first broadcast the shadow application recorded.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD", "FROM_URI", url).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        host.run();

        // The download request's Accept header limits the server to audio types.
        assertEquals("audio/*", server.accept);
        assertTrue(service.isTracked(url));
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        // DOWNLOADING and DOWNLOADED must be the second and third recorded broadcasts, with
        // nothing between them.
        assertEquals(cache("DOWNLOADING"), broadcasts.get(1).getAction());
        assertEquals(cache("DOWNLOADED"), broadcasts.get(2).getAction());
        assertTrue(received("SAVED"));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for the same URL finds the file, answers ALREADY_IN_CACHE and moves the
        // entry to READY.
        download("/track.wav");
        assertEquals(cache("ALREADY_IN_CACHE"), broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(url).status);
        // no download started: the service leaves the foreground as it was
        assertNull(shadowOf(service).getLastForegroundNotification());
        // downloadFile returns false without starting anything for an empty URL and, once the
        // network is off, for a new URL.
        assertFalse(service.downloadFile(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
        Network.offline = true;
        assertFalse(service.downloadFile(server.url("/other.wav")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedTypeOrFailingServerIsAnError() {
        for (String path : new String[] {"/page", "/missing"}) {
            String url = download(path);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isDownloaded(url));
            String message = last("ERROR").getStringExtra(PREFIX + "extra.FILE");
            assertTrue(message, message.contains(path.equals("/page") ? "text/html" : "404"));
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesThePartialFile() throws Exception {
        CountDownLatch secondHalf = new CountDownLatch(1);
        // The latch holds back the second half of the 200000-byte body, so the download is caught
        // midway.
        String url = server.serve("/slow.wav", 200, "audio/wav", new byte[200000], secondHalf).url("/slow.wav");
        assertTrue(service.downloadFile(url));
        Intent request = host.nextStartedService();
        // The downloader is run by hand on its own thread, so the test can cancel while
        // onHandleIntent is still reading.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread download = new Thread(() -> downloader.onHandleIntent(request));
        download.start();
        File partial = new File(service.getFilePath(url));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the progress notification shows more than zero, so bytes have reached the
        // partial file.
        Host.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getCacheItem(url).status);
        assertTrue(partial.length() > 0);

        service.cancelDownload(url);
        // The cancel request that cancelDownload queued is delivered to the same FileDownloader
        // instance that runs the download, as its second start.
        downloader.onStartCommand(host.nextStartedService(), 0, 2);
        // Released only after the cancel was delivered, so the download cannot finish first.
        secondHalf.countDown();
        Host.waitFor(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
        download.join();
        assertFalse(partial.exists());
    }

    @Test
    @Config(shadows = Network.class)
    public void deletesACachedFile() throws Exception {
        String url = download("/track.wav");
        File file = new File(service.getFilePath(url));
        // deleting a local file needs no network
        Network.offline = true;
        host.start(action("DELETE", "FROM_URI", url));
        Host.waitFor(() -> received("DELETED"));
        assertFalse(file.exists());
        // After a delete the entry stays tracked but returns to READY and is no longer marked
        // saved.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(url).status);
        assertFalse(service.getCacheItem(url).saved);
    }

    @Test
    public void theLoaderAnswersARequestWithoutExtras() {
        List<Intent> errors = Host.record(host.app, PREFIX + "AudioCacheLoader.broadcast.ERROR");
        host.start(new Intent(host.app, AudioCacheLoader.class));
        host.run();
        // A bare intent with no action or extras still gets exactly one ERROR answer from
        // AudioCacheLoader.
        assertEquals(1, errors.size());
    }

    @Test
    public void switchingCacheFilesSavesTheOldAndLoadsTheNew() throws Exception {
        String url = download("/track.wav");
        broadcasts.clear();
        service.setCurrentFile("b.cache");
        host.run();
        // The old file is saved before the switch, so SAVED for a.cache is the first broadcast
        // after it; loading b.cache, never written here, then broadcasts ERROR and the URL is no
        // longer tracked.
        assertEquals(cache("SAVED"), broadcasts.get(0).getAction());
        assertEquals("a.cache", broadcasts.get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(received("ERROR"));
        assertFalse(service.isTracked(url));

        // a new process: nothing in memory, the cache comes from its file
        AudioCacheService.putCacheMap("a.cache", null);
        host = new Host();
        service = host.service(AudioCacheService.class);
        service.setCurrentFile("a.cache");
        host.run();
        assertTrue(received("LOADED"));
        assertTrue(service.isDownloaded(url));

        broadcasts.clear();
        // With an empty FILENAME both requests still answer SAVED and LOADED, and the entry
        // survives the round trip.
        host.start(action("SAVE_CACHE", "FILENAME", ""));
        host.start(action("LOAD_CACHE", "FILENAME", ""));
        host.run();
        assertTrue(received("SAVED"));
        assertTrue(received("LOADED"));
        assertTrue(service.isDownloaded(url));
    }

    @Test
    public void mergesATemporaryCacheFileAndDeletesIt() throws Exception {
        String url = download("/track.wav");
        String ownPath = service.getFilePath(url);
        File tempFile = new File(host.app.getFilesDir(), "other.wav");
        Files.write(tempFile.toPath(), AUDIO);
        AudioCacheMap temp = new AudioCacheMap(null);
        // The temporary map lists the already cached URL and a new one, both pointing at tempFile
        // and marked saved.
        for (String key : new String[] {url, "http://localhost/other.wav"}) {
            temp.setPath(key, tempFile.getPath());
            temp.setSaved(key, true);
        }
        temp.save(host.app, "temp.cache", new BasicCancelSignal());

        // Merging adopts the temporary file's entries: the new URL becomes downloaded and the
        // existing URL is repointed to tempFile. Its own cached file is deleted, and then
        // temp.cache itself is removed.
        service.loadCacheFile("temp.cache");
        host.run();
        Host.waitFor(() -> received("DELETED") && !host.app.getFileStreamPath("temp.cache").exists());
        assertTrue(service.isDownloaded("http://localhost/other.wav"));
        assertEquals(tempFile.getPath(), service.getFilePath(url));
        assertFalse(new File(ownPath).exists());

        // With temp.cache gone, a second merge starts no service.
        service.loadCacheFile("temp.cache");
        assertNull(host.nextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        String url = server.url("/track.wav");
        // The request is taken before it runs, while a.cache is current; it is delivered only
        // after the switch to b.cache and after a.cache's in-memory map is cleared.
        service.downloadFile(url);
        Intent request = host.nextStartedService();
        service.setCurrentFile("b.cache");
        host.run();
        AudioCacheService.putCacheMap("a.cache", null);

        host.start(request);
        host.run();
        // The download is not added to the current b.cache map; it is written into a.cache on disk
        // with status DOWNLOADED.
        assertFalse(service.isTracked(url));
        assertTrue(received("DOWNLOADED"));
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(host.app, "a.cache", new BasicCancelSignal());
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(url));
    }
}
