/*
 * Turns a track info answer for one item into Audio154692's info fields. It closes dialog 3, ends
 * the request, and fills file name and description from the item and title, artist and album from
 * trackInfo when present. It then composes the text and opens dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154692TrackInfoListener implements TrackInfoListener {
	final Audio154692 activity;
	final AudioItem audioItem;
	
	Audio154692TrackInfoListener(Audio154692 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.trackFileName = audioItem.fileName;
		// Null track info leaves title, artist and album blank. Comment is always cleared.
		if (trackInfo != null) {
			activity.trackTitle = trackInfo.title;
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
		}
		else {
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackComment = "";
		// Example: for a null trackInfo, composeInfoText receives (fileName, "", "", "", "",
		// description), the same as Audio154692TrackRunnable produces.
		activity.trackDescription = audioItem.description;
		// The fields are set before composeInfoText, so the dialog shows this item's values.
		// trackDialogRequested is set before showDialog(2).
		activity.composeInfoText();
		activity.trackDialogRequested = true;
		activity.resetInfoDialog();
		activity.showDialog(2);
	}
}
