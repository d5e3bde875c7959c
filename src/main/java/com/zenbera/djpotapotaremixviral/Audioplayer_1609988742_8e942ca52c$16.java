package com.zenbera.djpotapotaremixviral;

/**
 * Passes a lookup result to outer.showTrackResult together with the item it was started for.
 */
final class
    Audioplayer_1609988742_8e942ca52c$16
    implements
        TrackResolver.TrackCallback
{
    final Audioplayer_1609988742_8e942ca52c outer;
    final AudioItem item;

    Audioplayer_1609988742_8e942ca52c$16(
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
            outer.lookupError = error;
        }
    }
}
