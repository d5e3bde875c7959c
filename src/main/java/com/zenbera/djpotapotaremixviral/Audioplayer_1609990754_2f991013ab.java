/*
 * Connects the PlayerActivity hooks to this screen's own playlist manager and turns a tag lookup
 * into the details dialog. A long press calls lookUpTrack, which hands a TrackResultReceiver to
 * TrackResolver. Its onResult goes through showTrackResult to deliverTrackResult, which runs one
 * of three handlers on the UI thread. Each handler closes dialog 3. The two success handlers also
 * fill the track fields, rebuild the details text and show dialog 2.
 */
package com.zenbera.djpotapotaremixviral;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen with its own playlist manager. Its lookup callbacks are the classes nested below.
 */
public class Audioplayer_1609990754_2f991013ab extends PlayerActivity {
    /**
     * Holds the message of the last status report with code -3 or -1. onLookupFinished clears it,
     * and only the two success handlers call that.
     */
    String lastError;
    /**
     * The six track fields feed updateTrackDetails. Both success handlers set all six before
     * calling it.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean showingTrackInfo;

    @Override
    protected String getManagerActionPrefix() {
        return Audioplayer_1609990754_2f991013ab_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1609990754_2f991013ab_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1609990754_2f991013ab_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609990754_2f991013ab_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Runs on the UI thread after dialog 3 is shown. The result comes back later through the
     * receiver, on the lookup's worker thread.
     */
    @Override
    protected void lookUpTrack(AudioItem item) {
        TrackResolver.resolve(item, new TrackResultReceiver(this, item));
    }

    /**
     * Binds the owner and item into the three handlers, so deliverTrackResult can pick one by
     * result: a null result, a result without info, or a result with info.
     */
    static void showTrackResult(Audioplayer_1609990754_2f991013ab owner, AudioItem item, TrackResult result) {
        owner.deliverTrackResult(result, new TrackInfoErrorRunnable(owner),
                new ShowItemRunnable(owner, item), new TrackInfoReceiver(owner, item));
    }

    /**
     * Empty fields give no line. For a file without tags only title and location are set, so the
     * text has two lines: the title line, a newline, then the location line.
     */
    void updateTrackDetails() {
        setTrackDetails(
                detailLine(R.string.detail_title, trackTitle),
                detailLine(R.string.detail_artist, trackArtist),
                detailLine(R.string.detail_album, trackAlbum),
                detailLine(R.string.detail_genre, trackGenre),
                detailLine(R.string.detail_comment, trackComment),
                detailLine(R.string.detail_location, trackLocation));
    }

    void onLookupFinished() {
        lastError = null;
    }

    static final class TrackResultReceiver implements
            TrackResolver.TrackCallback {
        final Audioplayer_1609990754_2f991013ab owner;
        final AudioItem item;

        TrackResultReceiver(Audioplayer_1609990754_2f991013ab instance,
                AudioItem audioitem) {
            owner = instance;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackResult info) {
            Audioplayer_1609990754_2f991013ab.showTrackResult(owner, item, info);
        }

        /**
         * Other status codes are ignored, and no code clears lastError here.
         */
        @Override
        public final void onStatus(String s, int i) {
            if (i == -3 || i == -1) {
                owner.lastError = s;
            }
        }
    }

    static final class TrackInfoReceiver
            implements TrackInfoListener {
        final Audioplayer_1609990754_2f991013ab owner;
        final AudioItem item;

        TrackInfoReceiver(Audioplayer_1609990754_2f991013ab instance,
                AudioItem audioitem) {
            owner = instance;
            item = audioitem;
        }

        /**
         * Removing dialog 2 before showDialog(2) makes onCreateDialog build it again with the
         * trackDetails just set. Otherwise an earlier track's text would show.
         */
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            owner.removeDialog(3);
            owner.onLookupFinished();
            owner.trackTitle = item.title;
            // deliverTrackResult calls this only with non-null info. The empty-string branch
            // covers any other caller.
            if (info != null) {
                owner.trackArtist = info.artist;
                owner.trackAlbum = info.album;
                owner.trackGenre = info.genre;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            owner.trackComment = "";
            owner.trackLocation = item.location;
            owner.updateTrackDetails();
            owner.showingTrackInfo = true;
            owner.refreshTrackDetailsDialog();
            owner.showDialog(2);
        }
    }

    static final class ShowItemRunnable implements Runnable {
        final Audioplayer_1609990754_2f991013ab owner;
        final AudioItem item;

        ShowItemRunnable(Audioplayer_1609990754_2f991013ab instance,
                AudioItem audioitem) {
            owner = instance;
            item = audioitem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.onLookupFinished();
            // Removing dialog 2 before the fields change is enough here, since the dialog is only
            // built at showDialog(2), after updateTrackDetails.
            owner.refreshTrackDetailsDialog();
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackLocation = item.location;
            owner.updateTrackDetails();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1609990754_2f991013ab owner;

        TrackInfoErrorRunnable(Audioplayer_1609990754_2f991013ab instance) {
            owner = instance;
        }

        /**
         * Unlike the success handlers, this does not call onLookupFinished. The track fields, the
         * details text and lastError keep their earlier values.
         */
        @Override
        public final void run() {
            owner.removeDialog(3);
            // Dialog 3 is removed here as on the success paths, so it is not left open.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
