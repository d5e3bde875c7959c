package com.zenbera.djpotapotaremixviral;

/**
 * Shows the tags of a track, or the item's own details when trackInfo is null.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
