package com.zenbera.djpotapotaremixviral;

final class Audioplayer_1609990754_2f991013ab$16 implements
        TrackResolver.TrackCallback {
    final Audioplayer_1609990754_2f991013ab owner;
    final AudioItem item;

    Audioplayer_1609990754_2f991013ab$16(Audioplayer_1609990754_2f991013ab instance,
                                         AudioItem audioitem) {
        owner = instance;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult info) {
        Audioplayer_1609990754_2f991013ab.access$3300(owner, item, info);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only the codes -3 and -1 store the message in owner.lastError. Any other code is
        // dropped.
        if (i == -3 || i == -1) {
            owner.lastError = s;
        }
    }
}
