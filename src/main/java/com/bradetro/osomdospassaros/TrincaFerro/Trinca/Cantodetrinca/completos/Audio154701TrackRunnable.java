/*
 * No-info path for Audio154701 that follows the listener's null case step for step: dialog 3
 * closed, request finished, fields set, text composed, flag raised, dialog 2 shown.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other info field
 * is blank.
 */
final class Audio154701TrackRunnable implements Runnable {
	final Audio154701 audio;
	final AudioItem item;
	
	Audio154701TrackRunnable(Audio154701 ctx, AudioItem item) {
		audio = ctx;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		
		audio.composeInfoText();
		// Raised before resetInfoDialog and showDialog, so both run with the flag already true.
		audio.showingTrackInfo = true;
		audio.resetInfoDialog();
		audio.showDialog(2);
	}
	
}
