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
        Audio154719.access$5300(audio);

		// Sets the same fields as TrackItemInfoCallback does with no info.
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		Audio154719.access$5100(audio);

        audio.trackDialogRequested = true;
		Audio154719.access$5500(audio);

        audio.showDialog(2);

	}
}
