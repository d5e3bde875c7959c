package com.zenbera.djpotapotaremixviral;

final class Audioplayer_1609989553_1c71a7797b$18
	implements Runnable
{

	Audioplayer_1609989553_1c71a7797b$18(Audioplayer_1609989553_1c71a7797b this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1609989553_1c71a7797b.access$5300(this$0);
		Audioplayer_1609989553_1c71a7797b.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1609989553_1c71a7797b.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final AudioItem item;
	final Audioplayer_1609989553_1c71a7797b this$0;
}
