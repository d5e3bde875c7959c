package com.zenbera.djpotapotaremixviral;

/**
 * Binds one AudioItem to a track request and passes the result to the outer player.
 */
final class Audioplayer_1609989553_1c71a7797b$16 implements TrackResolver.TrackCallback {
	final AudioItem item;
	final Audioplayer_1609989553_1c71a7797b this$0;

	Audioplayer_1609989553_1c71a7797b$16(Audioplayer_1609989553_1c71a7797b this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult) {
		Audioplayer_1609989553_1c71a7797b.access$3300(this$0, item, trackresult);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 update the status message. All other codes are ignored.
		if (code == -3 || code == -1)
			this$0.trackStatusMessage = message;
	}
}
