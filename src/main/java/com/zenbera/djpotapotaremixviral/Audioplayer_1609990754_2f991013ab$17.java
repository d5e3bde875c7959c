package com.zenbera.djpotapotaremixviral;

final class Audioplayer_1609990754_2f991013ab$17
        implements TrackInfoListener {
    final Audioplayer_1609990754_2f991013ab owner;
    final AudioItem item;

    Audioplayer_1609990754_2f991013ab$17(Audioplayer_1609990754_2f991013ab instance,
                                         AudioItem audioitem) {
        owner = instance;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        Audioplayer_1609990754_2f991013ab.access$5300(owner);
        owner.trackTitle = item.title;
        // A null info still opens dialog 2, with artist, album and genre blanked so values from an
        // earlier track are not shown. The comment is always cleared.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackLocation = item.location;
        // All track fields are set before this call and before showingTrackInfo and showDialog(2).
        // Keep that order.
        Audioplayer_1609990754_2f991013ab.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1609990754_2f991013ab.access$5500(owner);
        owner.showDialog(2);
    }
}
