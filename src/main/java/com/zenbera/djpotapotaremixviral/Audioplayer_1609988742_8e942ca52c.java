package com.zenbera.djpotapotaremixviral;

import android.content.Intent;

/**
 * Player screen with its own playlist manager. Its lookup callbacks are the $16 to $19 classes.
 */
public class Audioplayer_1609988742_8e942ca52c extends PlayerActivity {
    String lookupError;
    String trackName;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    boolean trackDetailsShown;

    @Override
    protected String getManagerActionPrefix() {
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
        TrackResolver.resolve(item, new Audioplayer_1609988742_8e942ca52c$16(this, item));
    }

    static void showTrackResult(Audioplayer_1609988742_8e942ca52c outer, AudioItem item, TrackResult result) {
        outer.deliverTrackResult(result, new Audioplayer_1609988742_8e942ca52c$19(outer),
                new Audioplayer_1609988742_8e942ca52c$18(outer, item), new Audioplayer_1609988742_8e942ca52c$17(outer, item));
    }

    void updateTrackDetails() {
        setTrackDetails(
                detailLine(R.string.detail_name, trackName),
                detailLine(R.string.detail_title, trackTitle),
                detailLine(R.string.detail_artist, trackArtist),
                detailLine(R.string.detail_album, trackAlbum),
                detailLine(R.string.detail_comment, trackComment),
                detailLine(R.string.detail_description, trackDescription));
    }

    void onLookupFinished() {
        lookupError = null;
    }
}
