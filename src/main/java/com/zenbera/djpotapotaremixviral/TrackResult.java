package com.zenbera.djpotapotaremixviral;

/**
 * The outcome of a successful track lookup: the tags found, or null when the file has none.
 */
public class TrackResult {
    public final TrackInfo info;

    public TrackResult(TrackInfo info) {
        this.info = info;
    }
}
