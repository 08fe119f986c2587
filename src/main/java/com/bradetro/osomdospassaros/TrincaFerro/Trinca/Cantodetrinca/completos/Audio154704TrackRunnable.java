/*
 * Runnable that offers an Audio154704 item for confirmation when no track info came back, using
 * only its file name and track type.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Fills in the pending track without track info and asks for confirmation
 */
final class Audio154704TrackRunnable implements Runnable {
	final Audio154704 audio;
	final AudioItem item;

	Audio154704TrackRunnable(Audio154704 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void run() {
		// This fills in the same fields as the track-info path, but title, artist and album are
		// always empty because no info exists.
		audio.removeDialog(R.id.TRACK_INFO_PENDING_DIALOG);
		// Finished before the fields are written, in the same order as the listener.
		audio.finishTrackInfoRequest();
		audio.pendingFile = item.fileName;
		audio.pendingTitle = "";
		audio.pendingArtist = "";
		audio.pendingAlbum = "";
		audio.pendingComment = "";
		// Track type is the only item detail kept here besides the file name.
		audio.pendingTrackType = item.trackType;
		audio.composeInfoText();
		// The flag is set before showDialog, so it is already true when the dialog is created.
		audio.confirmingAdd = true;
		audio.resetInfoDialog();
		audio.showDialog(R.id.ADD_CONFIRM_DIALOG);
	}
}
