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
		Audio154701.access$5300(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		
		Audio154701.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio154701.access$5500(audio);
		audio.showDialog(2);
	}
	
}
