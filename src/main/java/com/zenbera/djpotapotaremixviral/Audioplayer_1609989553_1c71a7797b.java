/*
 * Player screen that routes PlayerActivity's playlist hooks to PlaylistManager and looks up tracks
 * through TrackResolver. TrackResultReceiver carries each result to showTrackResult, which passes
 * it to deliverTrackResult along with an error toast handler, an item-only fallback and an info
 * handler. All three are bound to the same player and item. The info fields and showingTrackInfo
 * are the shared state those handlers write before opening dialog 2.
 */
package com.zenbera.djpotapotaremixviral;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen whose playlist PlaylistManager manages. Its lookup callbacks are the classes nested
 * below.
 */
public class Audioplayer_1609989553_1c71a7797b extends PlayerActivity {
    /**
     * Stores the latest message that came with code -3 or -1; onLookupFinished resets it to null.
     */
    String trackStatusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Both detail handlers set this true; nothing in this class sets it false.
     */
    boolean showingTrackInfo;

    @Override
    protected String getManagerActionPrefix() {
        return PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected void lookUpTrack(AudioItem item) {
        // A new receiver per request keeps the result paired with the item it was requested for.
        TrackResolver.resolve(item, new TrackResultReceiver(this, item));
    }

    static void showTrackResult(Audioplayer_1609989553_1c71a7797b player, AudioItem item, TrackResult result) {
        // Fresh handlers for each result; which one runs is left to deliverTrackResult.
        player.deliverTrackResult(result, new TrackInfoErrorRunnable(player),
                new ShowItemRunnable(player, item), new TrackInfoReceiver(player, item));
    }

    void updateTrackDetails() {
        // Six lines; infoTitle always comes from the item, never from the lookup info.
        setTrackDetails(
                detailLine(R.string.detail_title, infoTitle),
                detailLine(R.string.detail_artist, infoArtist),
                detailLine(R.string.detail_album, infoAlbum),
                detailLine(R.string.detail_year, infoYear),
                detailLine(R.string.detail_comment, infoComment),
                detailLine(R.string.detail_description, infoDescription));
    }

    void onLookupFinished() {
        // Both detail handlers call this first, so a status stored during the lookup does not
        // outlive a shown result.
        trackStatusMessage = null;
    }

    /**
     * Binds one AudioItem to a track request and passes the result to the outer player.
     */
    static final class TrackResultReceiver implements TrackResolver.TrackCallback {
        final AudioItem item;
        final Audioplayer_1609989553_1c71a7797b owner;

        TrackResultReceiver(Audioplayer_1609989553_1c71a7797b owner, AudioItem audioitem) {
            this.owner = owner;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackResult trackresult) {
            Audioplayer_1609989553_1c71a7797b.showTrackResult(owner, item, trackresult);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 update the status message. All other codes are ignored.
            if (code == -3 || code == -1)
                owner.trackStatusMessage = message;
        }
    }

    /**
     * Fills the info fields from a lookup, taking title and description from the item, then opens
     * dialog 2.
     */
    static final class TrackInfoReceiver
        implements TrackInfoListener
    {

        TrackInfoReceiver(Audioplayer_1609989553_1c71a7797b owner, AudioItem audioitem)
        {
            this.owner = owner;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            owner.removeDialog(3);
            owner.onLookupFinished();
            // Title is the item's, even when the lookup returned its own title.
            owner.infoTitle = item.title;
            // A null result leaves artist, album and year blank instead of null.
            if(trackinfo != null)
            {
                owner.infoArtist = trackinfo.artist;
                owner.infoAlbum = trackinfo.album;
                owner.infoYear = trackinfo.year;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            // Comment is blank on every path in this class.
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.updateTrackDetails();
            // Set before showDialog(2) runs.
            owner.showingTrackInfo = true;
            owner.refreshTrackDetailsDialog();
            owner.showDialog(2);
        }

        final AudioItem item;
        final Audioplayer_1609989553_1c71a7797b owner;
    }

    /**
     * Item-only fallback that opens dialog 2 with title and description from the item and every
     * other field blank. These are the same values TrackInfoReceiver writes for a null result.
     */
    static final class ShowItemRunnable
        implements Runnable
    {

        ShowItemRunnable(Audioplayer_1609989553_1c71a7797b owner, AudioItem audioitem)
        {
            this.owner = owner;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.onLookupFinished();
            // Here the dialog is refreshed before the fields are written; TrackInfoReceiver
            // refreshes after.
            owner.refreshTrackDetailsDialog();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.updateTrackDetails();
            owner.showingTrackInfo = true;
            // Opened only after updateTrackDetails has the new values.
            owner.showDialog(2);
        }

        final AudioItem item;
        final Audioplayer_1609989553_1c71a7797b owner;
    }

    /**
     * Error handler that leaves the info fields, the status message and showingTrackInfo as they
     * were, and opens no dialog.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable
    {

        TrackInfoErrorRunnable(Audioplayer_1609989553_1c71a7797b owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            // Dialog 3 is closed first.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1609989553_1c71a7797b owner;
    }
}
