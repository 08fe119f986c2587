/*
 * Fills Audio154699's track fields for one item, taking title and file from the item and artist,
 * album and year from trackinfo when present, then composes the text, sets showingTrackInfo and
 * opens dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154699TrackInfoListener
	implements TrackInfoListener {

	final AudioItem item;
	final Audio154699 owner;

	Audio154699TrackInfoListener(final Audio154699 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackTitle = item.title;
		if (trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Comment is blank on both branches, so nothing from trackinfo ever sets it.
		owner.trackComment = "";
		owner.trackFile = item.fileName;

		owner.composeInfoText();
		owner.showingTrackInfo = true;
		owner.resetInfoDialog();
		owner.showDialog(2);
	}

}
