/*
 * No-info path that leaves Audio154699 in the same state as a null trackinfo in
 * Audio154699TrackInfoListener, with removeDialog(3) first and showDialog(2) last.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154699TrackRunnable implements Runnable {

	final AudioItem item;
	final Audio154699 owner;

	Audio154699TrackRunnable(final Audio154699 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * This matches the null-trackinfo case.
	 */
	@Override
	public final void run() {

		owner.removeDialog(3);

		owner.finishTrackInfoRequest();


		owner.trackTitle = item.title;

		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";

		owner.trackFile = item.fileName;

		// composeInfoText runs after all six fields are set, giving (item.title, "", "", "", "",
		// item.fileName).
		owner.composeInfoText();
		owner.showingTrackInfo = true;
		owner.resetInfoDialog();

		owner.showDialog(2);

	}

}
