package com.zenbera.djpotapotaremixviral;

import android.widget.Toast;

final class Audioplayer_1609989553_1c71a7797b$19
	implements Runnable
{

	Audioplayer_1609989553_1c71a7797b$19(Audioplayer_1609989553_1c71a7797b this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is closed first. The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1609989553_1c71a7797b this$0;
}
