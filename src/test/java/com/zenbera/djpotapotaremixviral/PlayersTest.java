/*
 * Robolectric tests run once for each of four player activities, each launched with a
 * MAIN/LAUNCHER intent and with the services it starts run to completion. They check that the
 * shown tracks match the resource arrays and a playlist file is written, that a long press shows a
 * progress dialog (id 3) followed by a details dialog (id 2) built from shadow media metadata,
 * that a failed lookup gives a toast and no dialog, and that a tap plays the track through a
 * shadow MediaPlayer. Static shadow metadata is reset after each test.
 */
package com.zenbera.djpotapotaremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/**
 * Each player screen, launched as the launcher does with its services run: its tracks, the details
 * dialog of a long-pressed track (with tags, without tags, failed lookup) and playback of a tap.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayersTest {
    /**
     * "{0}" names each run after its activity class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[][] {
                {Audioplayer.class},
                {Audioplayer_1609988742_8e942ca52c.class},
                {Audioplayer_1609989553_1c71a7797b.class},
                {Audioplayer_1609990754_2f991013ab.class},
        });
    }

    private final Class<? extends PlayerActivity> playerClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The three arrays are parallel: index i of each describes the same track.
     */
    private final String[] files = app.getResources().getStringArray(R.array.track_files);
    private final String[] titles = app.getResources().getStringArray(R.array.track_titles);
    private final String[] descriptions = app.getResources().getStringArray(R.array.track_descriptions);
    private PlayerActivity player;

    public PlayersTest(Class<? extends PlayerActivity> playerClass) {
        this.playerClass = playerClass;
    }

    @Before
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, playerClass);
        player = Robolectric.buildActivity(playerClass, main).setup().get();
        // Runs the services the launch started, such as the work that writes the playlist file
        // checked below.
        AppHost.runStartedServices();
    }

    @After
    public void reset() {
        // The metadata and exceptions registered on the shadow are static, so they are cleared to
        // keep tests apart.
        ShadowMediaMetadataRetriever.reset();
    }

    @Test
    public void listsTheTracksOfTheArraysAndSavesThePlaylist() {
        assertEquals(Arrays.asList(titles), AppHost.shownTracks(player));
        // The file is named after the activity's simple class name plus ".playlist".
        assertTrue(app.getFileStreamPath(playerClass.getSimpleName() + ".playlist").exists());
    }

    @Test
    public void longPressOnATrackWithTagsShowsTheTagsAndTheItem() {
        // Tags are keyed by the data source of files[0], so only track 0 has them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(files[0]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Tester");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(files[0]), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        String details = longPressForDetails(0);
        assertTrue(details, details.contains("Artist: DJ Tester"));
        assertTrue(details, details.contains("Album: Test Album"));
        assertTrue(details, details.contains(titles[0]));
        // One player shows the track's file location in the details instead of its description.
        assertTrue(details, details.contains(playerClass == Audioplayer_1609990754_2f991013ab.class ? files[0] : descriptions[0]));
    }

    @Test
    public void longPressOnATrackWithoutTagsShowsTheItemOnly() {
        String details = longPressForDetails(1);
        assertTrue(details, details.contains(titles[1]));
        assertFalse(details, details.contains("Artist:"));
        assertFalse(details, details.contains("Album:"));
    }

    @Test
    public void failedLookupShowsTheToastAndRemovesTheProgressDialog() {
        // Any lookup of files[2] throws, which drives the failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), new IllegalArgumentException("unreadable"));
        longPress(2);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(3));
        assertNull(shadowOf(player).getDialogById(2));
    }

    @Test
    public void tapPlaysTheTrackThroughAudioService() throws Exception {
        Uri uri = Uri.parse(files[1]);
        // A duration of 1000 ms and no preparation delay, so preparing this URI succeeds at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // Captures the shadow of whichever MediaPlayer the service creates, to inspect it after
        // the tap.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = shadow);
        // Child 1 is the second track, files[1].
        AppHost.trackList(player, 480).getChildAt(1).performClick();
        AppHost.runStartedServices();
        assertEquals(DataSource.toDataSource(app, uri), created[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, created[0].getState());
    }

    /**
     * Robolectric's removeDialog forgets the dialog without dismissing it, so "gone" is checked as
     * no longer held by the activity.
     */
    private void longPress(int position) {
        // performLongClick returns true only when a listener handled it; the progress dialog must
        // already be showing when it returns.
        assertTrue(AppHost.trackList(player, 480).getChildAt(position).performLongClick());
        Dialog progress = shadowOf(player).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    private String longPressForDetails(int position) {
        longPress(position);
        // The details dialog appears only after the worker reports, and by then the progress
        // dialog is removed.
        waitFor(() -> shadowOf(player).getDialogById(2) != null);
        assertNull(shadowOf(player).getDialogById(3));
        AlertDialog details = (AlertDialog) shadowOf(player).getDialogById(2);
        assertTrue(details.isShowing());
        return shadowOf(details).getMessage().toString();
    }

    /**
     * The lookup reports from its worker thread to the UI thread, so the main looper is idled until
     * the condition holds.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // Fails after 5 s; yielding gives the worker thread time to run, and the final idle
        // delivers messages posted just as the condition turned true.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
