package com.zenbera.djpotapotaremixviral;

/**
 * This fallback shows details with only the item's name and description, with the other fields
 * blank.
 */
final class
    Audioplayer_1609988742_8e942ca52c$18
    implements
        Runnable
{
    final Audioplayer_1609988742_8e942ca52c outer;
    final AudioItem item;

    Audioplayer_1609988742_8e942ca52c$18(
        Audioplayer_1609988742_8e942ca52c outer,
        AudioItem item
    )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public
    final void run()
    {
        outer.removeDialog(3);
        outer.onLookupFinished();
        outer.refreshTrackDetailsDialog();
        outer.trackName = item.title;
        outer.trackArtist = "";
        outer.trackTitle = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackDetails();
        outer.trackDetailsShown = true;
        outer.showDialog(2);
    }
}
