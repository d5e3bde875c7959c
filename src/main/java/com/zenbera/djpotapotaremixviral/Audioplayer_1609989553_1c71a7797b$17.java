package com.zenbera.djpotapotaremixviral;

final class Audioplayer_1609989553_1c71a7797b$17
	implements TrackInfoListener
{

	Audioplayer_1609989553_1c71a7797b$17(Audioplayer_1609989553_1c71a7797b this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1609989553_1c71a7797b.access$5300(this$0);
		this$0.infoTitle = item.title;
		// A null result leaves artist, album and year blank instead of null.
		if(trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1609989553_1c71a7797b.access$5100(this$0);
		// Set before showDialog(2) runs.
		this$0.showingTrackInfo = true;
		Audioplayer_1609989553_1c71a7797b.access$5500(this$0);
		this$0.showDialog(2);
	}

	final AudioItem item;
	final Audioplayer_1609989553_1c71a7797b this$0;
}
