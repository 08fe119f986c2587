/*
 * Track-info callback for one Audio154701 item. It copies title and description from the item and
 * artist, album and genre from the info, then composes the text and opens dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154701TrackInfoListener implements TrackInfoListener {
	final Audio154701 audio;
	final AudioItem item;
	
	Audio154701TrackInfoListener(Audio154701 ctx, AudioItem item) {
		audio = ctx;
		this.item = item;
	}
	
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
	 * genre so values from an earlier track do not linger.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		// Ends the request before any field changes.
		audio.finishTrackInfoRequest();
		audio.infoTitle = item.title;
		
		if(trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
			
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		
		// Always emptied, since neither the item nor the info supplies a comment here.
		audio.infoComment = "";
		audio.infoDescription = item.description;
		
		audio.composeInfoText();
		audio.showingTrackInfo = true;
		audio.resetInfoDialog();
		audio.showDialog(2);
	}
	
}
