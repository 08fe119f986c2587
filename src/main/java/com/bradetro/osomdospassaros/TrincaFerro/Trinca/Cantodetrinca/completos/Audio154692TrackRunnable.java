/*
 * No-info path for one item that leaves Audio154692 in the same state as a null TrackInfo in
 * Audio154692TrackInfoListener, calling removeDialog, finishTrackInfoRequest, composeInfoText,
 * resetInfoDialog and showDialog in the same order.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154692TrackRunnable implements Runnable {
	final Audio154692 activity;
	final AudioItem audioItem;
	
	Audio154692TrackRunnable(Audio154692 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		// This path reads no tags: title, artist, album and comment are always blank, and only the
		// file name and description come from the item.
		activity.trackFileName = audioItem.fileName;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.trackDescription = audioItem.description;
		// composeInfoText must follow the field writes because it reads the fields directly.
		activity.composeInfoText();
		activity.trackDialogRequested = true;
		activity.resetInfoDialog();
		activity.showDialog(2);
	}
}
