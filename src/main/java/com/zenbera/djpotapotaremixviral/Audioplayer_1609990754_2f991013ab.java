package com.zenbera.djpotapotaremixviral;

import android.content.Intent;

/**
 * Player screen with its own playlist manager. Its lookup callbacks are the $16 to $19 classes.
 */
public class Audioplayer_1609990754_2f991013ab extends PlayerActivity {
    String lastError;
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

    @Override
    protected void lookUpTrack(AudioItem item) {
        TrackResolver.resolve(item, new Audioplayer_1609990754_2f991013ab$16(this, item));
    }

    static void access$3300(Audioplayer_1609990754_2f991013ab owner, AudioItem item, TrackResult result) {
        owner.deliverTrackResult(result, new Audioplayer_1609990754_2f991013ab$19(owner),
                new Audioplayer_1609990754_2f991013ab$18(owner, item), new Audioplayer_1609990754_2f991013ab$17(owner, item));
    }

    static void access$5100(Audioplayer_1609990754_2f991013ab owner) {
        owner.setTrackDetails(
                owner.detailLine(R.string.detail_title, owner.trackTitle),
                owner.detailLine(R.string.detail_artist, owner.trackArtist),
                owner.detailLine(R.string.detail_album, owner.trackAlbum),
                owner.detailLine(R.string.detail_genre, owner.trackGenre),
                owner.detailLine(R.string.detail_comment, owner.trackComment),
                owner.detailLine(R.string.detail_location, owner.trackLocation));
    }

    static void access$5300(Audioplayer_1609990754_2f991013ab owner) {
        owner.lastError = null;
    }

    static void access$5500(Audioplayer_1609990754_2f991013ab owner) {
        owner.refreshTrackDetailsDialog();
    }
}
