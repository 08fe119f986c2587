/*
 * No-info path for one item in Audio154698, calling the same owner methods in the same order as
 * Audio154698TrackInfoListener.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Fills only title and file and blanks the rest, then shows dialog 2 the same way the info
 * listener does.
 */
final class Audio154698TrackRunnable implements Runnable {
	final Audio154698 audio;
	final AudioItem item;

	Audio154698TrackRunnable(Audio154698 audio154698, AudioItem audioItem) {
		audio = audio154698;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		// These are the same values as the listener's null-trackinfo branch: (item.title, "", "",
		// "", "", item.fileName) reach composeInfoText.
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackFile = item.fileName;
		audio.composeInfoText();
		audio.trackInfoLoaded = true;
		audio.resetInfoDialog();
		audio.showDialog(2);
	}
}
