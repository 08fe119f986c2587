/*
 * Track-info callback for an Audio154704 item. It closes the pending dialog and finishes the
 * request, then copies file name and track type from the item and title, artist and album from the
 * info. Finally it composes the text, sets confirmingAdd and opens ADD_CONFIRM_DIALOG.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Fills in the pending track from the received track info and asks for
 * confirmation
 */
final class Audio154704TrackInfoListener implements TrackInfoListener {
	final Audio154704 audio;
	final AudioItem item;

	Audio154704TrackInfoListener(Audio154704 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo info) {
		// The pending dialog is removed first, so only the confirmation dialog is left on screen.
		audio.removeDialog(R.id.TRACK_INFO_PENDING_DIALOG);
		audio.finishTrackInfoRequest();
		audio.pendingFile = item.fileName;
		if (info != null) {
			audio.pendingTitle = info.title;
			audio.pendingArtist = info.artist;
			audio.pendingAlbum = info.album;
		} else {
			// A null info clears title, artist and album instead of keeping values from an earlier
			// track.
			audio.pendingTitle = "";
			audio.pendingArtist = "";
			audio.pendingAlbum = "";
		}
		// The comment is always emptied.
		audio.pendingComment = "";
		audio.pendingTrackType = item.trackType;
		audio.composeInfoText();
		// Set before resetInfoDialog and showDialog, so both see it true.
		audio.confirmingAdd = true;
		audio.resetInfoDialog();
		audio.showDialog(R.id.ADD_CONFIRM_DIALOG);
	}
}
