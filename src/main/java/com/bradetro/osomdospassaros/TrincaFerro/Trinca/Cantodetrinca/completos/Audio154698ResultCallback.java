package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Bound to one activity instance and one item for the life of the dialog.
 */
final class Audio154698ResultCallback implements Dialogs.ResultCallback {
	final Audio154698 audio;
	final AudioItem item;

	Audio154698ResultCallback(Audio154698 audio154698, AudioItem audioItem) {
		audio = audio154698;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		audio.onTrackResult(item, result);
	}

	@Override
	public final void onError(String text, int which) {
		switch (which) {
			// Only -3 and -1 keep the typed text. -2 and any other value discard it.
			case -3:
			case -1:
				audio.lastInput = text;
				break;

			case -2:
			default:
				break;
		}
	}
}
