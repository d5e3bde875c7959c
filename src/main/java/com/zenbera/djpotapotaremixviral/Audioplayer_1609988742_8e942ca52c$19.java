package com.zenbera.djpotapotaremixviral;

import android.widget.Toast;

/**
 * This clears dialog 3 and shows a toast. Unlike the other lookup handlers, it calls neither
 * onLookupFinished nor any track field update.
 */
final class
    Audioplayer_1609988742_8e942ca52c$19
    implements
        Runnable
{
    final Audioplayer_1609988742_8e942ca52c outer;

    Audioplayer_1609988742_8e942ca52c$19(
        Audioplayer_1609988742_8e942ca52c outer
    )
    {
        this.outer = outer;
    }

    @Override
    public
    final void run()
    {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        );
        toast.show();
    }
}
