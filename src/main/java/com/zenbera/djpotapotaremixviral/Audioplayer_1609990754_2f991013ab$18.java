package com.zenbera.djpotapotaremixviral;

final class Audioplayer_1609990754_2f991013ab$18 implements Runnable {
    final Audioplayer_1609990754_2f991013ab owner;
    final AudioItem item;

    Audioplayer_1609990754_2f991013ab$18(Audioplayer_1609990754_2f991013ab instance,
                                         AudioItem audioitem) {
        owner = instance;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1609990754_2f991013ab.access$5300(owner);
        Audioplayer_1609990754_2f991013ab.access$5500(owner);
        // This path has only the item, so title and location are kept and the other fields are
        // blanked rather than left from an earlier track.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackLocation = item.location;
        Audioplayer_1609990754_2f991013ab.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
