/*
 * Callback that turns a track-info answer for one item into the owner's track fields and then
 * opens dialog 2. Title and description always come from the item, while artist, album and year
 * come from the info when it is present.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Fills in the track details once the track info is available
 */
final class Audio154700TrackInfoListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio154700 owner;

	Audio154700TrackInfoListener(Audio154700 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		owner.removeDialog(3);

		// Ends the pending request before any track field is rewritten.
		owner.finishTrackInfoRequest();

		owner.trackTitle = item.title;

		if (trackinfo != null)
		{
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else
		{
			// A null result still opens dialog 2, with an empty artist, album and year.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		// The comment is cleared on every call, whatever the info holds.
		owner.trackComment = "";
		owner.trackDescription = item.description;

		owner.composeInfoText();

		// Set before showDialog(2) so that the dialog sees the fields already filled in.
		owner.trackInfoLoaded = true;

		owner.resetInfoDialog();

		owner.showDialog(2);
	}
}
