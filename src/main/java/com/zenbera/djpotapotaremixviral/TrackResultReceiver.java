/*
 * Callback bound at construction to one owner and item; it forwards each resolved result to
 * Audioplayer.showTrackResult.
 */
package com.zenbera.djpotapotaremixviral;


final class TrackResultReceiver
    implements TrackResolver.TrackCallback
{

    final Audioplayer owner;
    final AudioItem item;

    TrackResultReceiver(Audioplayer audioplayer, AudioItem audioitem)
    {
        super();
        owner = audioplayer;
        item = audioitem;
    }
    
    @Override
	public final void onResult(TrackResult trackresult)
    {
        Audioplayer.showTrackResult(owner, item, trackresult);
    }
    
	@Override
	public final void onStatus(String resultStatus, int returnStatus) {
            // Only return codes -3 and -1 store the status text as the owner's trackErrorMessage;
            // every other code is ignored.
            if (returnStatus == -3 || returnStatus == -1 )
                owner.trackErrorMessage = resultStatus;
    }
}
