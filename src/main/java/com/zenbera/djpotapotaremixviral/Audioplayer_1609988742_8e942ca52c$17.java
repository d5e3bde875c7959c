package com.zenbera.djpotapotaremixviral;

/**
 * Fills the track details from the looked-up info, falling back to blanks, then swaps dialog 3 for
 * dialog 2.
 */
final class
    Audioplayer_1609988742_8e942ca52c$17
    implements
        TrackInfoListener
{
    final Audioplayer_1609988742_8e942ca52c outer;
    final AudioItem item;

    Audioplayer_1609988742_8e942ca52c$17(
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
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackDetails();
        outer.trackDetailsShown = true;
        outer.refreshTrackDetailsDialog();
        outer.showDialog(2);
    }
}
