/*
 * Fills Audio154698's track fields for one item from the item and, when present, from trackinfo,
 * then composes the info text and opens dialog 2; Audio154698TrackRunnable reaches the same state
 * as the null branch here.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154698TrackInfoListener implements TrackInfoListener {
	final Audio154698 audio;
	final AudioItem item;

	Audio154698TrackInfoListener(Audio154698 audio154698, AudioItem audioItem) {
		audio = audio154698;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. trackInfoLoaded is already true when
		// showDialog(2) runs.
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		// Title comes from the item on both branches; trackinfo supplies only artist, album and
		// genre.
		audio.trackTitle = item.title;
		// A null trackinfo leaves artist, album and genre as empty strings rather than null.
		if (trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackGenre = trackinfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackFile = item.fileName;
		audio.composeInfoText();
		audio.trackInfoLoaded = true;
		audio.resetInfoDialog();
		audio.showDialog(2);
	}
}
