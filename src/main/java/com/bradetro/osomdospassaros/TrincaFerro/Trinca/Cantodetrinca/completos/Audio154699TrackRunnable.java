package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154699TrackRunnable implements Runnable {

	final AudioItem val$item;
	final Audio154699 this$0;

	Audio154699TrackRunnable(final Audio154699 Audio154699_xis, final AudioItem item) {
		this.this$0 = Audio154699_xis;
		val$item = item;
	}

	/**
	 * This matches the null-trackinfo case.
	 */
	@Override
	public final void run() {

		this$0.removeDialog(3);

		this$0.finishTrackInfoRequest();


		this$0.trackTitle = val$item.title;

		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";

		this$0.trackFile = val$item.fileName;

		this$0.composeInfoText();
		this$0.showingTrackInfo = true;
		this$0.resetInfoDialog();

		this$0.showDialog(2);

	}

}
