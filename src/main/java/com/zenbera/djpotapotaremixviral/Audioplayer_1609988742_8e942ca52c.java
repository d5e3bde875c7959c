/*
 * Player screen that routes PlayerActivity's playlist hooks to
 * Audioplayer_1609988742_8e942ca52c_PlaylistManager and looks up each track through TrackResolver.
 * A lookup starts in lookUpTrack and arrives in TrackResultReceiver. showTrackResult then hands
 * the result to deliverTrackResult with three handlers bound to the same player and item. The info
 * handler and the item-only fallback write the track fields, rebuild the detail lines and open
 * dialog 2, while the error handler only closes dialog 3 and shows a toast.
 */
package com.zenbera.djpotapotaremixviral;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen with its own playlist manager. Its lookup callbacks are the classes nested below.
 */
public class Audioplayer_1609988742_8e942ca52c extends PlayerActivity {
    /**
     * Holds the last message that came with status -3 or -1; onLookupFinished sets it back to
     * null.
     */
    String lookupError;
    String trackName;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    /**
     * Set to true by both detail handlers; nothing in this class resets it.
     */
    boolean trackDetailsShown;

    @Override
    protected String getManagerActionPrefix() {
        // The current playlist is read and written only through the manager's static methods.
        return Audioplayer_1609988742_8e942ca52c_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1609988742_8e942ca52c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1609988742_8e942ca52c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609988742_8e942ca52c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected void lookUpTrack(AudioItem item) {
        // Each request gets its own receiver holding this activity and the item.
        TrackResolver.resolve(item, new TrackResultReceiver(this, item));
    }

    static void showTrackResult(Audioplayer_1609988742_8e942ca52c outer, AudioItem item, TrackResult result) {
        // Fresh handler objects for every result, all bound to the same player and item; which one
        // runs is left to deliverTrackResult.
        outer.deliverTrackResult(result, new TrackInfoErrorRunnable(outer),
                new ShowItemRunnable(outer, item), new TrackInfoReceiver(outer, item));
    }

    void updateTrackDetails() {
        // Name and title are separate lines: name comes from the item title, title from the
        // looked-up info.
        setTrackDetails(
                detailLine(R.string.detail_name, trackName),
                detailLine(R.string.detail_title, trackTitle),
                detailLine(R.string.detail_artist, trackArtist),
                detailLine(R.string.detail_album, trackAlbum),
                detailLine(R.string.detail_comment, trackComment),
                detailLine(R.string.detail_description, trackDescription));
    }

    void onLookupFinished() {
        // Both detail handlers call this first, so a message stored during the lookup is dropped
        // once details are shown.
        lookupError = null;
    }

    /**
     * Passes a lookup result to outer.showTrackResult together with the item it was started for.
     */
    static final class
        TrackResultReceiver
        implements
            TrackResolver.TrackCallback
    {
        final Audioplayer_1609988742_8e942ca52c outer;
        final AudioItem item;

        TrackResultReceiver(
            Audioplayer_1609988742_8e942ca52c outer,
            AudioItem item
        )
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public
        final void onResult(TrackResult trackResult)
        {
            // Forwards with the item captured when the request was made.
            Audioplayer_1609988742_8e942ca52c.showTrackResult(outer, item, trackResult);
        }

        @Override
        public
        final void onStatus(String error, int type)
        {
            // Error types other than -3 and -1 are dropped without touching outer.
            if ((type == -3) ||
                (type == -1))
            {
                // A later -3 or -1 overwrites an earlier message.
                outer.lookupError = error;
            }
        }
    }

    /**
     * Fills the track details from the looked-up info, falling back to blanks, then swaps dialog 3 for
     * dialog 2.
     */
    static final class
        TrackInfoReceiver
        implements
            TrackInfoListener
    {
        final Audioplayer_1609988742_8e942ca52c outer;
        final AudioItem item;

        TrackInfoReceiver(
            Audioplayer_1609988742_8e942ca52c outer,
            AudioItem item
        )
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public
        final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 goes away before any field changes and before dialog 2 opens.
            outer.removeDialog(3);
            outer.onLookupFinished();
            outer.trackName = item.title;
            // A null result leaves artist, title and album as empty strings rather than null. Name and
            // description always come from the item.
            if (trackInfo != null)
            {
                outer.trackArtist = trackInfo.artist;
                outer.trackTitle = trackInfo.title;
                outer.trackAlbum = trackInfo.album;
            }
            else
            {
                outer.trackArtist = "";
                outer.trackTitle = "";
                outer.trackAlbum = "";
            }
            // The comment line is blank on this path even when info was found.
            outer.trackComment = "";
            outer.trackDescription = item.description;
            outer.updateTrackDetails();
            outer.trackDetailsShown = true;
            // Fields, detail lines and the shown flag are all set before the dialog is refreshed
            // and reopened.
            outer.refreshTrackDetailsDialog();
            outer.showDialog(2);
        }
    }

    /**
     * This fallback shows details with only the item's name and description, with the other fields
     * blank.
     */
    static final class
        ShowItemRunnable
        implements
            Runnable
    {
        final Audioplayer_1609988742_8e942ca52c outer;
        final AudioItem item;

        ShowItemRunnable(
            Audioplayer_1609988742_8e942ca52c outer,
            AudioItem item
        )
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public
        final void run()
        {
            // Ends with the same field values as TrackInfoReceiver given a null info. Here,
            // refreshTrackDetailsDialog runs before the fields are written.
            outer.removeDialog(3);
            outer.onLookupFinished();
            outer.refreshTrackDetailsDialog();
            outer.trackName = item.title;
            outer.trackArtist = "";
            outer.trackTitle = "";
            outer.trackAlbum = "";
            outer.trackComment = "";
            outer.trackDescription = item.description;
            outer.updateTrackDetails();
            outer.trackDetailsShown = true;
            // Dialog 2 opens last, after updateTrackDetails has the blanked fields.
            outer.showDialog(2);
        }
    }

    /**
     * This clears dialog 3 and shows a toast. Unlike the other lookup handlers, it calls neither
     * onLookupFinished nor any track field update.
     */
    static final class
        TrackInfoErrorRunnable
        implements
            Runnable
    {
        final Audioplayer_1609988742_8e942ca52c outer;

        TrackInfoErrorRunnable(
            Audioplayer_1609988742_8e942ca52c outer
        )
        {
            this.outer = outer;
        }

        @Override
        public
        final void run()
        {
            // Dialog 2 is not opened here; the toast is the only feedback.
            outer.removeDialog(3);
            Toast toast = Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
            );
            toast.show();
        }
    }
}
