/*
 * Runnable that prepares and opens dialog 2 for an item when no track info is available, with only
 * title and description filled.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154700TrackRunnable implements Runnable
{
	final AudioItem item;
	final Audio154700 owner;

	Audio154700TrackRunnable(Audio154700 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This is the same flow as onTrackInfo() with no track info.
		owner.removeDialog(3);

		owner.finishTrackInfoRequest();


		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;

		// Runs after all six fields are written, so it reads this item's values.
		owner.composeInfoText();

		owner.trackInfoLoaded = true;
		owner.resetInfoDialog();

		owner.showDialog(2);
	}
}
