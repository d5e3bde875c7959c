package com.zenbera.djpotapotaremixviral;

import android.content.Intent;

/**
 * Player screen whose playlist PlaylistManager manages. Its lookup callbacks are the $16 to $19
 * classes.
 */
public class Audioplayer_1609989553_1c71a7797b extends PlayerActivity {
    String trackStatusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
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
        TrackResolver.resolve(item, new Audioplayer_1609989553_1c71a7797b$16(this, item));
    }

    static void access$3300(Audioplayer_1609989553_1c71a7797b player, AudioItem item, TrackResult result) {
        player.deliverTrackResult(result, new Audioplayer_1609989553_1c71a7797b$19(player),
                new Audioplayer_1609989553_1c71a7797b$18(player, item), new Audioplayer_1609989553_1c71a7797b$17(player, item));
    }

    static void access$5100(Audioplayer_1609989553_1c71a7797b player) {
        player.setTrackDetails(
                player.detailLine(R.string.detail_title, player.infoTitle),
                player.detailLine(R.string.detail_artist, player.infoArtist),
                player.detailLine(R.string.detail_album, player.infoAlbum),
                player.detailLine(R.string.detail_year, player.infoYear),
                player.detailLine(R.string.detail_comment, player.infoComment),
                player.detailLine(R.string.detail_description, player.infoDescription));
    }

    static void access$5300(Audioplayer_1609989553_1c71a7797b player) {
        player.trackStatusMessage = null;
    }

    static void access$5500(Audioplayer_1609989553_1c71a7797b player) {
        player.refreshTrackDetailsDialog();
    }
}
