/*
 * Runnable that closes the progress dialog and shows a long toast saying track info could not be
 * fetched, using the owner as the toast's context.
 */
package com.zenbera.djpotapotaremixviral;

import android.widget.Toast;


final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer owner;

    TrackInfoErrorRunnable(Audioplayer audioplayer)
    {
        super();
        owner = audioplayer;
    }

	@Override
	public final void run()
    {
        // 3: progress dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
