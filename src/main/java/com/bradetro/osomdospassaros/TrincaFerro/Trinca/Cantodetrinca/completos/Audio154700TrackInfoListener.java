package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Fills in the track details once the track info is available
 */
final class Audio154700TrackInfoListener implements TrackInfoListener
{
	final AudioItem val$a;
	final Audio154700 this$0;

	Audio154700TrackInfoListener(Audio154700 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this$0.removeDialog(3);

		this$0.finishTrackInfoRequest();

		this$0.trackTitle = val$a.title;

		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else
		{
			// A null result still opens dialog 2, with an empty artist, album and year.
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}

		this$0.trackComment = "";
		this$0.trackDescription = val$a.description;

		this$0.composeInfoText();

		// Set before showDialog(2) so that the dialog sees the fields already filled in.
		this$0.trackInfoLoaded = true;

		this$0.resetInfoDialog();

		this$0.showDialog(2);
	}
}
