/*
 * Runnable that fills the owner's track metadata from the audio item alone, blanking artist,
 * album, year and comment. It closes the progress dialog, marks the lookup finished, and then
 * opens the metadata dialog.
 */
package com.zenbera.djpotapotaremixviral;


final class ShowItemRunnable
    implements Runnable
{

    final Audioplayer owner;
    final AudioItem item;

    ShowItemRunnable(Audioplayer audioplayer, AudioItem audioitem)
    {
        super();
        owner = audioplayer;
        item = audioitem;
    }
    
	@Override
	public final void run()
    {
        // 3: progress dialog, 2: meta data dialog
        owner.removeDialog(3);
        owner.onLookupFinished();
        owner.refreshTrackDetailsDialog();
        owner.metaTitle = item.title;
        owner.metaArtist = "";
        owner.metaAlbum = "";
        owner.metaYear = "";
        owner.metaComment = "";
        owner.metaDescription = item.description;
        owner.updateTrackDetails();
        // The loaded flag is set only after updateTrackDetails has run with the new fields.
        owner.metaDataLoaded = true;
        owner.showDialog(2);
    }

}
