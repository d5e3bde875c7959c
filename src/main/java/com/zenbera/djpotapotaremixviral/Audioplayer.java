/*
 * Player screen that connects PlayerActivity's playlist hooks to static methods of
 * Audioplayer_1609987587_aa861b30bd_PlaylistManager and sends each track lookup to TrackResolver.
 * The meta fields hold the details of the looked-up track, updateTrackDetails turns them into six
 * labelled lines, and onLookupFinished clears the stored error.
 */
package com.zenbera.djpotapotaremixviral;

import android.content.Intent;

/**
 * Player screen whose playlist Audioplayer_1609987587_aa861b30bd_PlaylistManager manages. Its
 * lookup callbacks are TrackResultReceiver, TrackInfoReceiver, ShowItemRunnable and
 * TrackInfoErrorRunnable.
 */
public class Audioplayer extends PlayerActivity {
    String trackErrorMessage;
    String metaTitle;
    String metaArtist;
    String metaAlbum;
    String metaYear;
    String metaComment;
    String metaDescription;
    boolean metaDataLoaded;

    @Override
    protected String getManagerActionPrefix() {
        return Audioplayer_1609987587_aa861b30bd_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1609987587_aa861b30bd_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1609987587_aa861b30bd_PlaylistManager.getLastPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609987587_aa861b30bd_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    protected void lookUpTrack(AudioItem item) {
        // A new receiver per request binds the item, so each result stays paired with the item it
        // was asked for.
        TrackResolver.resolve(item, new TrackResultReceiver(this, item));
    }

    static void showTrackResult(Audioplayer player, AudioItem item, TrackResult result) {
        // Builds fresh error, fallback and info handlers for this player and item; which one runs
        // is left to deliverTrackResult.
        player.deliverTrackResult(result, new TrackInfoErrorRunnable(player), new ShowItemRunnable(player, item),
                new TrackInfoReceiver(player, item));
    }

    void updateTrackDetails() {
        setTrackDetails(
                detailLine(R.string.detail_title, metaTitle),
                detailLine(R.string.detail_artist, metaArtist),
                detailLine(R.string.detail_album, metaAlbum),
                detailLine(R.string.detail_year, metaYear),
                detailLine(R.string.detail_comment, metaComment),
                detailLine(R.string.detail_description, metaDescription));
    }

    void onLookupFinished() {
        // Only this method in the class writes trackErrorMessage, and only to null.
        trackErrorMessage = null;
    }
}
