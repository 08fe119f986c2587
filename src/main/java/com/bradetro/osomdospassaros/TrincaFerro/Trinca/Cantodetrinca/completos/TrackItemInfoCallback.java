/*
 * Success path of Audio154719's track-info lookup. It ends the request and copies the item's title
 * and path and the result's artist, album and genre, then rebuilds the info text and opens dialog
 * 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class TrackItemInfoCallback implements TrackInfoListener {

    final Audio154719 audio;
    final AudioItem item;

    TrackItemInfoCallback(Audio154719 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

        audio.removeDialog(3);
        audio.finishTrackInfoRequest();


		audio.trackTitle = item.title;

		// With a null trackInfo the fields are set to empty strings, so no values from an earlier
		// track remain.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			// Genre is taken here and year is not, the reverse of the Audio154707 and Audio158747
			// listeners.
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		// Cleared on every result, so an earlier track's comment does not remain.
		audio.trackComment = "";
		// The item's local file path is copied, not its description.
		audio.trackPath = item.path;
		audio.composeInfoText();

        // Set before the reset and showDialog(2), so the dialog opens with the new values.
        audio.trackDialogRequested = true;
		audio.resetInfoDialog();
		audio.showDialog(2);
	}
}
