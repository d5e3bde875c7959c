/*
 * Parameterized tests that give five IntentService playlist managers the same jobs, reached
 * through record M because each class names its static methods differently. run() builds a fresh
 * manager for a job, feeds it any extra start intents such as CANCEL before the job is handled,
 * then turns the collected local broadcasts into strings like "ERROR ERROR_SAVING". Tests cover
 * expand, save, load with its failure reasons, cancellation and the status stored in
 * SharedPreferences. The receiver is registered before and removed after each test, and the
 * manager's static current playlist is reset to null so no test sees another's.
 */
package com.zenbera.djpotapotaremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** The five playlist managers do the same jobs; each is run as the Android host runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names share one prefix across all managers, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String X = "com.zenbera.djpotapotaremixviral.PlaylistManager.extra.";
    private static final String FILE = "test.playlist";
    /**
     * One hour in milliseconds, used for file ages and max ages.
     */
    private static final long HOUR = 3_600_000L;

    /** A manager and its static methods; flags: isExpanding, is(Loading)OrExpanding, is(Saving)OrExpanding. */
    record M(Class<? extends IntentService> type, String prefix, BiFunction<Context, String, Intent> loadIntent,
             Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
             Function<ContextWrapper, List<Boolean>> flags) {
        @Override
        public String toString() {
            // The simple class name, shown in each run's name through "{0}".
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
        {new M(PlaylistManager.class, PlaylistManager.getActionPrefix(), PlaylistManager::createLoadIntent,
            PlaylistManager::getCurrentPlaylist, PlaylistManager::setCurrentPlaylist, PlaylistManager::readStatus,
            c -> List.of(PlaylistManager.isExpanding(c), PlaylistManager.isLoadingOrExpanding(c),
            PlaylistManager.isSavingOrExpanding(c)))},
        {new M(Audioplayer_1609987587_aa861b30bd_PlaylistManager.class,
            Audioplayer_1609987587_aa861b30bd_PlaylistManager.getActionPrefix(),
            Audioplayer_1609987587_aa861b30bd_PlaylistManager::newLoadIntent,
            Audioplayer_1609987587_aa861b30bd_PlaylistManager::getLastPlaylist,
            Audioplayer_1609987587_aa861b30bd_PlaylistManager::setLastPlaylist,
            Audioplayer_1609987587_aa861b30bd_PlaylistManager::readStatus,
            c -> List.of(Audioplayer_1609987587_aa861b30bd_PlaylistManager.isExpanding(c),
            Audioplayer_1609987587_aa861b30bd_PlaylistManager.isLoading(c),
            Audioplayer_1609987587_aa861b30bd_PlaylistManager.isSaving(c)))},
        {new M(Audioplayer_1609988742_8e942ca52c_PlaylistManager.class,
            Audioplayer_1609988742_8e942ca52c_PlaylistManager.getActionPrefix(),
            Audioplayer_1609988742_8e942ca52c_PlaylistManager::createLoadIntent,
            Audioplayer_1609988742_8e942ca52c_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1609988742_8e942ca52c_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1609988742_8e942ca52c_PlaylistManager::loadStatus,
            c -> List.of(Audioplayer_1609988742_8e942ca52c_PlaylistManager.isExpanding(c),
            Audioplayer_1609988742_8e942ca52c_PlaylistManager.isLoadingOrExpanding(c),
            Audioplayer_1609988742_8e942ca52c_PlaylistManager.isSavingOrExpanding(c)))},
        {new M(Audioplayer_1609990184_56a51b5c1b_PlaylistManager.class,
            Audioplayer_1609990184_56a51b5c1b_PlaylistManager.getActionPrefix(),
            Audioplayer_1609990184_56a51b5c1b_PlaylistManager::createLoadIntent,
            Audioplayer_1609990184_56a51b5c1b_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1609990184_56a51b5c1b_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1609990184_56a51b5c1b_PlaylistManager::getStatus,
            c -> List.of(Audioplayer_1609990184_56a51b5c1b_PlaylistManager.isExpanding(c),
            Audioplayer_1609990184_56a51b5c1b_PlaylistManager.isLoadingOrExpanding(c),
            Audioplayer_1609990184_56a51b5c1b_PlaylistManager.isSavingOrExpanding(c)))},
        {new M(Audioplayer_1609990754_2f991013ab_PlaylistManager.class,
            Audioplayer_1609990754_2f991013ab_PlaylistManager.getActionPrefix(),
            Audioplayer_1609990754_2f991013ab_PlaylistManager::createLoadIntent,
            Audioplayer_1609990754_2f991013ab_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1609990754_2f991013ab_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1609990754_2f991013ab_PlaylistManager::readStatus,
            c -> List.of(Audioplayer_1609990754_2f991013ab_PlaylistManager.isExpanding(c),
            Audioplayer_1609990754_2f991013ab_PlaylistManager.isLoadingOrExpanding(c),
            Audioplayer_1609990754_2f991013ab_PlaylistManager.isSavingOrExpanding(c)))},
        });
    }

    private final M m;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Received broadcasts in order; run() clears it first.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    public PlaylistManagersTest(M m) {
        this.m = m;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each manager broadcasts as its prefix plus "broadcast." plus one of these names.
            filter.addAction(m.prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The current playlist is static state of the manager class, so it is cleared for the next
        // test.
        m.setCurrent().accept(null);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackWithTheArrayTracks() {
        // Expanding builds the tracks from the four resource arrays and, asked to save, writes the
        // file: EXPANDED then SAVED, status SAVED, and the same object handed to AudioService.
        m.setCurrent().accept(new Playlist("pl-1", "Pota Pota"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(FILE)));
        assertTrue(app.getFileStreamPath(FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, m.status().apply(app));
        assertSame(m.current().get(), AudioService.getPlaylist());

        m.setCurrent().accept(null);
        // Loading back with no current playlist restores the id and the three array tracks in
        // order.
        assertEquals(List.of("PLAYLIST_LOADED"), run(m.loadIntent().apply(app, FILE)));
        assertEquals("pl-1", sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(FILE, sent.get(0).getStringExtra(X + "FILENAME"));
        assertEquals(arrayTracks(), tracks(m.current().get()));
        assertSame(m.current().get(), AudioService.getPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndSavingOrExpandingNeedsOne() {
        m.setCurrent().accept(null);
        // With no current playlist both SAVE and EXPAND fail, and no file is written.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(action("SAVE", FILE)));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expand(FILE)));
        assertFalse(app.getFileStreamPath(FILE).exists());

        Playlist playlist = new Playlist("pl-2", "Saved");
        playlist.tracks.add(new AudioItem("https://a.example/1.mp3", "One", "First", "audio/mpeg"));
        m.setCurrent().accept(playlist);
        // A null filename fails the save even with a playlist present.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(action("SAVE", null)));
        assertEquals(List.of("PLAYLIST_SAVED"), run(action("SAVE", FILE)));
        m.setCurrent().accept(null);
        assertEquals(List.of("PLAYLIST_LOADED"), run(m.loadIntent().apply(app, FILE)));
        assertEquals(tracks(playlist), tracks(m.current().get()));

        m.setCurrent().accept(new Playlist("pl-3", "Unsaved"));
        // An empty filename expands but does not save, so status stays EXPANDED.
        assertEquals(List.of("PLAYLIST_EXPANDED"), run(expand("")));
        assertEquals(PlaylistStatus.EXPANDED, m.status().apply(app));
    }

    @Test
    public void loadTellsWhyNoPlaylistWasLoaded() throws Exception {
        Playlist before = new Playlist("pl-before", "Before");
        m.setCurrent().accept(before);
        long now = System.currentTimeMillis();
        Playlist saved = new Playlist("pl-4", "On file");

        // A missing file is NOT_FOUND; every other failed load below leaves the earlier current
        // playlist in place.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m.loadIntent().apply(app, "missing")));
        write(now - 2 * HOUR, saved);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load(HOUR)));
        // A save time an hour in the future is stale too, not just one older than the max age.
        write(now + HOUR, saved);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load(HOUR)));
        write(now - 25 * HOUR, saved);
        // A plain LOAD intent without a max-age extra still rejects a file 25 hours old as stale.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(action("LOAD", FILE)));
        // A readable header followed by a String rather than a Playlist is ERROR_LOADING, and
        // leaves no loading, saving or expanding flag set.
        write(now, "no playlist");
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(HOUR)));
        assertEquals(List.of(false, false, false), m.flags().apply(app));
        // Opening and closing makes a zero-byte file, which also fails as ERROR_LOADING.
        app.openFileOutput(FILE, Context.MODE_PRIVATE).close();
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load(HOUR)));
        // An empty filename is an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR ERROR_LOADING"), run(m.loadIntent().apply(app, "")));
        assertSame(before, m.current().get());

        // One minute old is within the one-hour limit, so this load succeeds.
        write(now - 60_000L, saved);
        assertEquals(List.of("PLAYLIST_LOADED"), run(load(HOUR)));
        assertEquals("pl-4", m.current().get().id);
    }

    @Test
    public void cancelBeforeTheJobReportsCancelledAndKeepsTheCurrentPlaylist() throws Exception {
        Playlist before = new Playlist("pl-before", "Before");
        m.setCurrent().accept(before);
        write(System.currentTimeMillis(), new Playlist("pl-5", "On file"));
        // CANCEL reaches onStartCommand before the job is handled, so the job reports itself
        // cancelled and the current playlist is kept.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), run(m.loadIntent().apply(app, FILE), action("CANCEL", null)));
        assertSame(before, m.current().get());

        List<String> expanding = run(expand("expanded.playlist"), action("CANCEL", null));
        // Only the first broadcast is checked, and nothing may have been written for the expand.
        assertEquals("ERROR CANCELLED_EXPANDING", expanding.get(0));
        assertSame(before, m.current().get());
        assertFalse(app.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With no stored status the answer is UNKNOWN and every flag is false.
        assertEquals(PlaylistStatus.UNKNOWN, m.status().apply(app));
        assertEquals(List.of(false, false, false), m.flags().apply(app));
        // The preferences name is the action prefix without its last character, its trailing dot.
        String prefsName = m.prefix().substring(0, m.prefix().length() - 1);
        SharedPreferences prefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Expected flags per status: EXPANDING sets all three, LOADING only the second, SAVING
        // only the third, SAVED none.
        Object[][] cases = {
            {PlaylistStatus.EXPANDING, List.of(true, true, true)},
            {PlaylistStatus.LOADING, List.of(false, true, false)},
            {PlaylistStatus.SAVING, List.of(false, false, true)},
            {PlaylistStatus.SAVED, List.of(false, false, false)},
        };
        for (Object[] c : cases) {
            // commit writes synchronously, so the query right after reads the new value.
            prefs.edit().putString("STATUS", c[0].toString()).commit();
            assertEquals(c[0], m.status().apply(app));
            assertEquals(c[0].toString(), c[1], m.flags().apply(app));
        }
    }

    /** Runs a job on a new manager after the intents given to onStartCommand; returns the broadcasts. */
    private List<String> run(Intent job, Intent... started) {
        sent.clear();
        // The job is the controller's intent, which handleIntent passes to the service; extra
        // intents go to onStartCommand first, in the given order.
        var service = Robolectric.buildIntentService(m.type(), job).create();
        for (Intent intent : started) {
            service.get().onStartCommand(intent, 0, 1);
        }
        // handleIntent runs the job on the test thread, so the job has finished before destroy.
        service.handleIntent().destroy();
        // Local broadcasts are posted to the main looper, so idling delivers them to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : sent) {
            String status = b.getStringExtra(X + "STATUS");
            // Strips prefix plus "broadcast." and appends any STATUS extra after a space, e.g.
            // "PLAYLIST_NOT_LOADED STALE"; with no status only the name remains.
            names.add(b.getAction().substring((m.prefix() + "broadcast.").length()) + (status == null ? "" : " " + status));
        }
        return names;
    }

    private Intent action(String name, String filename) {
        // An explicit intent for the manager; the filename extra is put even when null.
        return new Intent(m.prefix() + "action." + name).setClass(app, m.type()).putExtra(X + "FILENAME", filename);
    }

    private Intent load(long maxAgeMillis) {
        // Adds a max age in milliseconds to a load of the test file.
        return m.loadIntent().apply(app, FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** The expand intent as a player screen builds it. */
    private Intent expand(String filename) {
        // Starts from the load intent so it carries the filename, then switches the action to
        // EXPAND, names the four array resources and asks for a save afterwards.
        return m.loadIntent().apply(app, filename).setAction(m.prefix() + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** A playlist file in PlaylistLoader's format: the save time, then the object. */
    private void write(long savedAt, Object content) throws IOException {
        // Replaces the test file each call; the long comes first so a loader can judge age before
        // reading the object.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            out.writeLong(savedAt);
            out.writeObject(content);
        }
    }

    private static List<String> tracks(Playlist playlist) {
        // Joins all four fields with "|" so two playlists compare track by track, in order.
        return playlist.tracks.stream().map(t -> t.location + "|" + t.title + "|" + t.description + "|" + t.type)
                .collect(Collectors.toList());
    }

    private List<String> arrayTracks() {
        Resources r = app.getResources();
        String[][] a = {r.getStringArray(R.array.track_files), r.getStringArray(R.array.track_titles),
                r.getStringArray(R.array.track_descriptions), r.getStringArray(R.array.track_types)};
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < a[0].length; i++) {
            tracks.add(a[0][i] + "|" + a[1][i] + "|" + a[2][i] + "|" + a[3][i]);
        }
        // The resource arrays hold exactly three tracks.
        assertEquals(3, tracks.size());
        return tracks;
    }
}
