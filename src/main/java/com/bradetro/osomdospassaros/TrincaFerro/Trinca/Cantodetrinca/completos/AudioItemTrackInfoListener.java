/*
 * Handles a finished metadata lookup for one item of Audio154707. It ends the request and takes
 * artist, album and year from the result, but title and description from the item. It then
 * rebuilds the info text and opens dialog 2, so it must run on the UI thread.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Fills the owner's track fields from a lookup result and then shows dialog 2.
 */
final class AudioItemTrackInfoListener implements TrackInfoListener {

	final Audio154707 owner;
	final AudioItem item;

	AudioItemTrackInfoListener(Audio154707 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackTitle = item.title;
		// A null result leaves artist, album and year empty. Genre is always cleared.
		if (trackInfo != null) {
			// Result fields are copied as they are, so a null artist in the result stays null.
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackGenre = "";
		owner.trackDescription = item.description;
		// The fields are set first so the saved playback info matches this item.
		owner.composeInfoText();
		// Set before the reset and showDialog(2), so dialog 2 opens with the new fields in place.
		owner.showTrackInfo = true;
		owner.resetInfoDialog();
		owner.showDialog(2);
	}
}
