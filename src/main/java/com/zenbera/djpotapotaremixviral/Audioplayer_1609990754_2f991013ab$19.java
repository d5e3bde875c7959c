package com.zenbera.djpotapotaremixviral;

import android.widget.Toast;

final class Audioplayer_1609990754_2f991013ab$19 implements Runnable {
    final Audioplayer_1609990754_2f991013ab owner;

    Audioplayer_1609990754_2f991013ab$19(Audioplayer_1609990754_2f991013ab instance) {
        owner = instance;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed here as on the success paths, so it is not
        // left open.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
