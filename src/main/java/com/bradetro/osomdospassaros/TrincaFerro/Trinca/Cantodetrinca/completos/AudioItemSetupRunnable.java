/*
 * Used in place of a metadata lookup: it closes dialog 3, ends the pending request, copies the
 * item's title and description into Audio154707, then opens dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Fills the owner's track fields for an item that has no lookup data. Artist, album, year and
 * genre are all empty.
 */
final class AudioItemSetupRunnable implements Runnable {

	final Audio154707 owner;
	final AudioItem item;

	AudioItemSetupRunnable(Audio154707 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackGenre = "";
		owner.trackDescription = item.description;
		// The fields must be set before saving so the saved info describes this item.
		owner.composeInfoText();
		// The flag and the reset come before showDialog(2), so the dialog opens with every field
		// already filled.
		owner.showTrackInfo = true;
		owner.resetInfoDialog();
		owner.showDialog(2);
	}
}
