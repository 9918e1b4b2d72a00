/*
 * Runs the same checks against six playlist manager IntentServices. Each row gives the class, its
 * prefix for actions, broadcasts and preferences, its extras prefix, and references to its static
 * playlist accessors, status reader and three busy predicates. Each test hands intents to a new
 * service instance through run, which handles the intent on the test thread and then idles the
 * main looper so the recorded broadcasts land in received. A preference listener set up in setUp
 * records the predicate answers for each status it sees, and sends CANCEL into the running service
 * when that status equals cancelAt.
 */
package com.draderen.gotsevenalbumoffline;

import static com.draderen.gotsevenalbumoffline.PlaylistStatus.CANCELLED_EXPANDING;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.CANCELLED_LOADING;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.ERROR_EXPANDING;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.ERROR_LOADING;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.ERROR_SAVING;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.EXPANDED;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.EXPANDING;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.FRESH;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.LOADING;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.NOT_FOUND;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.SAVED;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.SAVING;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.STALE;
import static com.draderen.gotsevenalbumoffline.PlaylistStatus.UNKNOWN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The six playlist managers' LOAD, EXPAND, SAVE and CANCEL jobs and their status queries. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String ID = "471013";
    /**
     * The four resource arrays in one fixed order: files, titles, descriptions, track types;
     * expand and album both index into this order.
     */
    private static final int[] ARRAYS = {R.array.album_471013_files, R.array.album_471013_titles,
            R.array.album_471013_descriptions, R.array.album_471013_track_types};

    /**
     * {1} names each run after its prefix, so a failure shows which manager it came from.
     */
    @Parameters(name = "{1}")
    public static List<Object[]> managers() {
        return List.of(
            row(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getNamePrefix(), "com.draderen",
                Audio471013_PlaylistManager::getCurrentPlaylist, Audio471013_PlaylistManager::setCurrentPlaylist,
                Audio471013_PlaylistManager::readStatus, Audio471013_PlaylistManager::isExpanding,
                Audio471013_PlaylistManager::isLoadingOrExpanding, Audio471013_PlaylistManager::isSavingOrExpanding),
            row(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(), "com.sampledev",
                Audio472452_PlaylistManager::getLoadedPlaylist, Audio472452_PlaylistManager::setLoadedPlaylist,
                Audio472452_PlaylistManager::readStatus, Audio472452_PlaylistManager::isExpanding,
                Audio472452_PlaylistManager::isLoadingOrExpanding, Audio472452_PlaylistManager::isSavingOrExpanding),
            row(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(), "com.example",
                Audio472455_PlaylistManager::getCurrentPlaylist, Audio472455_PlaylistManager::setCurrentPlaylist,
                Audio472455_PlaylistManager::getStatus, Audio472455_PlaylistManager::isExpanding,
                Audio472455_PlaylistManager::isLoading, Audio472455_PlaylistManager::isSaving),
            row(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getKeyPrefix(), "com.draderen",
                Audio472457_PlaylistManager::getCurrentPlaylist, Audio472457_PlaylistManager::setCurrentPlaylist,
                Audio472457_PlaylistManager::getStatus, Audio472457_PlaylistManager::isExpanding,
                Audio472457_PlaylistManager::isLoadingOrExpanding, Audio472457_PlaylistManager::isSavingOrExpanding),
            row(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.actionPrefix(), "com.exampledev",
                Audio472459_PlaylistManager::getCurrentPlaylist, Audio472459_PlaylistManager::setCurrentPlaylist,
                Audio472459_PlaylistManager::readStatus, Audio472459_PlaylistManager::isExpanding,
                Audio472459_PlaylistManager::isLoading, Audio472459_PlaylistManager::isSaving),
            row(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(), "com.demoauthor",
                Audio472461_PlaylistManager::getCurrentPlaylist, Audio472461_PlaylistManager::setCurrentPlaylist,
                Audio472461_PlaylistManager::readStatus, Audio472461_PlaylistManager::isExpanding,
                Audio472461_PlaylistManager::isLoadingOrExpanding, Audio472461_PlaylistManager::isSavingOrExpanding));
    }

    private static Object[] row(Class<? extends IntentService> cls, String prefix, String extraOwner,
            Supplier<Playlist> get, Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status,
            Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
        // The extra keys hang on an owner package given per row, e.g. "com.example" gives
        // com.example.gotsevenalbumoffline.PlaylistManager.extra.FILENAME.
        String extra = extraOwner + ".gotsevenalbumoffline.PlaylistManager.extra.";
        return new Object[] {cls, prefix, extra, get, set, status, expanding, loading, saving};
    }

    /**
     * The parameter indexes follow the order of the array that row builds, so changing one means
     * changing the other.
     */
    @Parameter(0) public Class<? extends IntentService> cls;
    @Parameter(1) public String prefix;
    @Parameter(2) public String extra;
    @Parameter(3) public Supplier<Playlist> get;
    @Parameter(4) public Consumer<Playlist> set;
    @Parameter(5) public Function<ContextWrapper, PlaylistStatus> status;
    @Parameter(6) public Predicate<ContextWrapper> expanding;
    @Parameter(7) public Predicate<ContextWrapper> loading;
    @Parameter(8) public Predicate<ContextWrapper> saving;
    /**
     * Broadcasts of the five recorded actions; run clears it first, so sent only sees the latest
     * job's broadcasts.
     */
    private List<Intent> received;
    /**
     * For each status, the busy predicates' answers at the last change seen with that status, as a
     * string of E, L and S; a later job reaching the same status replaces the earlier entry.
     */
    private final Map<PlaylistStatus, String> answers = new HashMap<>();
    private ContextWrapper app;
    /**
     * The instance now handling an intent, kept so the listener can send CANCEL to it.
     */
    private IntentService service;
    /**
     * The status at which the listener cancels; tests that do not cancel leave it null.
     */
    private PlaylistStatus cancelAt;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; without this
     * reference the lambda could be collected and stop recording.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and outlives a test, so each test starts with none; the
        // first EXPAND in expandAddsTracksAndSavesIfAsked depends on that.
        set.accept(null);
        String[] broadcasts = "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ");
        for (int i = 0; i < broadcasts.length; i++) broadcasts[i] = prefix + "broadcast." + broadcasts[i];
        received = Host.record(app, broadcasts);
        // The preference file is named by the prefix without its last character, e.g. a prefix
        // "a.b." gives "a.b"; the listener fires on each change to that file.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener = (prefs, key) -> {
                    PlaylistStatus s = status.apply(app);
                    answers.put(s, (expanding.test(app) ? "E" : "") + (loading.test(app) ? "L" : "") + (saving.test(app) ? "S" : ""));
                    // onStartCommand is called on the instance from inside the listener, so CANCEL
                    // arrives while the job that wrote this status is still running.
                    if (s == cancelAt) service.onStartCommand(intent("CANCEL"), 0, 1);
                });
    }

    @Test
    public void loadReportsFreshStaleNotFoundOrError() throws Exception {
        // Writes the album to p.json so LOAD has a file to read.
        new Playlist.PlaylistLoader(album()).save(app, "p.json");
        // A 60000 ms max age on a file just written ends FRESH.
        run(load("p.json", 60000));
        Intent loaded = ends(FRESH, "PLAYLIST_LOADED");
        assertEquals("p.json", loaded.getStringExtra(extra + "FILENAME"));
        assertEquals(ID, loaded.getStringExtra(extra + "PLAYLIST_ID"));
        assertArrayEquals(tracks(album()), tracks(get.get()));
        // The loaded playlist is also the very object AudioService holds.
        assertSame(get.get(), AudioService.playlist);
        JSONObject json = new JSONObject(PrivateFiles.read(app, "p.json"));
        // Moving the saved timestamp back 120000 ms makes the file two minutes old, past the 60000
        // ms limit, so the next LOAD ends STALE.
        PrivateFiles.write(app, "p.json", json.put("timestamp", json.getLong("timestamp") - 120000).toString());
        run(load("p.json", 60000));
        fails(STALE, "PLAYLIST_NOT_LOADED");
        // A missing file gives NOT_FOUND and PLAYLIST_NOT_LOADED, while an empty name gives
        // ERROR_LOADING and ERROR.
        run(load("none.json", 0));
        fails(NOT_FOUND, "PLAYLIST_NOT_LOADED");
        run(load("", 0));
        fails(ERROR_LOADING, "ERROR");
    }

    @Test
    public void expandAddsTracksAndSavesIfAsked() throws Exception {
        // setUp cleared the current playlist, so EXPAND has nothing to expand and fails.
        run(expand());
        fails(ERROR_EXPANDING, "ERROR");
        // A playlist with the album's ID but no tracks; EXPAND fills its tracks from the four
        // resource arrays.
        set.accept(new Playlist(ID, "Just Right"));
        run(expand().putExtra(extra + "FILENAME", "e.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        // EXPANDED was reached on the way, though the final status is SAVED after the save that
        // SAVE_AFTER_EXPANDING asks for.
        assertTrue(answers.containsKey(EXPANDED));
        assertEquals(ID, sent("PLAYLIST_EXPANDED").getStringExtra(extra + "PLAYLIST_ID"));
        ends(SAVED, "PLAYLIST_SAVED");
        assertArrayEquals(tracks(album()), tracks(get.get()));
        // Clearing and reloading e.json shows the save wrote the expanded tracks; a max age of 0
        // still ends FRESH here.
        set.accept(null);
        run(load("e.json", 0));
        ends(FRESH, "PLAYLIST_LOADED");
        assertArrayEquals(tracks(album()), tracks(get.get()));
    }

    @Test
    public void saveReportsSavedOrError() {
        set.accept(album());
        run(intent("SAVE").putExtra(extra + "FILENAME", "s.json"));
        assertEquals("s.json", ends(SAVED, "PLAYLIST_SAVED").getStringExtra(extra + "FILENAME"));
        // Without a FILENAME extra the save fails.
        run(intent("SAVE"));
        fails(ERROR_SAVING, "ERROR");
        // With no playlist to save, a filename does not help: still ERROR_SAVING.
        set.accept(null);
        run(intent("SAVE").putExtra(extra + "FILENAME", "s.json"));
        fails(ERROR_SAVING, "ERROR");
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistLoader(album()).save(app, "p.json");
        // The listener cancels as soon as LOADING is reached, so the load never completes and the
        // current playlist stays null.
        cancelAt = LOADING;
        run(load("p.json", 0));
        fails(CANCELLED_LOADING, "ERROR");
        assertNull(get.get());
        Playlist current = new Playlist(ID, "Just Right");
        set.accept(current);
        cancelAt = EXPANDING;
        run(expand());
        // Checks the broadcast's STATUS extra and that CANCELLED_EXPANDING was reached, rather
        // than the final persisted status that fails would check; the current playlist stays the
        // same object.
        assertEquals(CANCELLED_EXPANDING.name(), sent("ERROR").getStringExtra(extra + "STATUS"));
        assertTrue(answers.containsKey(CANCELLED_EXPANDING));
        assertSame(current, get.get());
    }

    @Test
    public void statusQueriesAnswerFromPersistedStatus() {
        // Before any job the persisted status is UNKNOWN and no predicate holds.
        assertEquals(UNKNOWN, status.apply(app));
        assertFalse(expanding.test(app) || loading.test(app) || saving.test(app));
        set.accept(album());
        run(intent("SAVE").putExtra(extra + "FILENAME", "q.json"));
        run(load("q.json", 0));
        run(expand());
        // Only saving holds during SAVING, only loading during LOADING, all three during EXPANDING
        // and none once EXPANDED; each of these statuses occurs in just one of the three jobs, so
        // each entry comes from its own job.
        assertEquals("S", answers.get(SAVING));
        assertEquals("L", answers.get(LOADING));
        assertEquals("ELS", answers.get(EXPANDING));
        assertEquals("", answers.get(EXPANDED));
    }

    private void run(Intent intent) {
        received.clear();
        // service is set before handleIntent because the listener may need it during the job.
        var controller = Robolectric.buildIntentService(cls, intent).create();
        service = controller.get();
        controller.handleIntent().destroy();
        // LocalBroadcastManager posts each delivery to the main looper, so broadcasts reach
        // received only after this idle.
        Host.idle();
    }

    private Intent intent(String action) {
        // An explicit intent: the action is prefix + "action." + name and the component is the
        // manager class.
        return new Intent(prefix + "action." + action, null, app, cls);
    }

    private Intent load(String name, long maxAge) {
        return intent("LOAD").putExtra(extra + "FILENAME", name).putExtra(extra + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        Intent intent = intent("EXPAND");
        String[] names = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        // Each name gets _RES_ID, e.g. FILES_RES_ID carries R.array.album_471013_files.
        for (int i = 0; i < 4; i++) intent.putExtra(extra + names[i] + "_RES_ID", ARRAYS[i]);
        return intent;
    }

    /**
     * The first broadcast of that action since the last run; if none came, the error lists what
     * did arrive.
     */
    private Intent sent(String broadcast) {
        for (Intent i : received) {
            if (i.getAction().equals(prefix + "broadcast." + broadcast)) return i;
        }
        throw new AssertionError("no " + broadcast + " in " + received);
    }

    /**
     * Checks the persisted status first, then that the broadcast was sent.
     */
    private Intent ends(PlaylistStatus s, String broadcast) {
        assertEquals(s, status.apply(app));
        return sent(broadcast);
    }

    private void fails(PlaylistStatus s, String broadcast) {
        // On failure the broadcast's STATUS extra carries the status name, checked on top of the
        // persisted status.
        assertEquals(s.name(), ends(s, broadcast).getStringExtra(extra + "STATUS"));
    }

    private Playlist album() {
        Resources r = app.getResources();
        Playlist p = new Playlist(ID, "Just Right");
        p.files = r.getStringArray(ARRAYS[0]);
        p.titles = r.getStringArray(ARRAYS[1]);
        p.descriptions = r.getStringArray(ARRAYS[2]);
        p.trackTypes = r.getStringArray(ARRAYS[3]);
        return p;
    }

    private static Object[] tracks(Playlist p) {
        // Wraps the four arrays so assertArrayEquals compares all of them element by element in
        // one call.
        return new Object[] {p.files, p.titles, p.descriptions, p.trackTypes};
    }
}
