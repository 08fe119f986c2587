package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154700TrackRunnable implements Runnable
{
	final AudioItem val$a;
	final Audio154700 this$0;

	Audio154700TrackRunnable(Audio154700 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		// This is the same flow as onTrackInfo() with no track info.
		this$0.removeDialog(3);

		this$0.finishTrackInfoRequest();


		this$0.trackTitle = val$a.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$a.description;

		this$0.composeInfoText();

		this$0.trackInfoLoaded = true;
		this$0.resetInfoDialog();

		this$0.showDialog(2);
	}
}
