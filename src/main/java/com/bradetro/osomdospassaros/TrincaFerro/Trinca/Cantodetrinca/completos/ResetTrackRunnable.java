/*
 * Runnable that removes dialog 3, ends the pending track info request, fills the track fields from
 * the item's title and path with blank artist, album, genre and comment, rebuilds the info text,
 * resets the info dialog and shows dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class ResetTrackRunnable implements Runnable {
	final AudioItem item;


    ResetTrackRunnable(Audio154719 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio154719 audio;

	@Override
	public final void run() {

        audio.removeDialog(3);
        audio.finishTrackInfoRequest();

		// Sets the same fields as TrackItemInfoCallback does with no info.
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		audio.composeInfoText();

        audio.trackDialogRequested = true;
		audio.resetInfoDialog();

        audio.showDialog(2);

	}
}
