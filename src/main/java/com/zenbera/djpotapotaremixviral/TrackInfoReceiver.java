/*
 * Listener that ends a track-info lookup for one item. It closes the progress dialog and fills the
 * owner's metadata fields from the item and the returned info, then refreshes the details and
 * opens the metadata dialog.
 */
package com.zenbera.djpotapotaremixviral;


final class TrackInfoReceiver
    implements TrackInfoListener
{

    final Audioplayer owner;
    final AudioItem item;

    TrackInfoReceiver(Audioplayer audioplayer, AudioItem audioitem)
    {
        super();
        owner = audioplayer;
        item = audioitem;
    }
    
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        // 3: progress dialog, 2: meta data dialog
        owner.removeDialog(3);
        owner.onLookupFinished();
        owner.metaTitle = item.title;
        // A null result still completes the lookup: artist, album and year become empty strings
        // rather than null, so the dialog shows blank fields.
        if (trackinfo != null)
        {
        	owner.metaArtist = trackinfo.artist;
        	owner.metaAlbum = trackinfo.album;
        	owner.metaYear = trackinfo.year;
        } else
        {
        	owner.metaArtist = "";
        	owner.metaAlbum = "";
        	owner.metaYear = "";
        }
        	owner.metaComment = "";
        owner.metaDescription = item.description;
        owner.updateTrackDetails();
        owner.metaDataLoaded = true;
        owner.refreshTrackDetailsDialog();
        owner.showDialog(2);
    }

}
