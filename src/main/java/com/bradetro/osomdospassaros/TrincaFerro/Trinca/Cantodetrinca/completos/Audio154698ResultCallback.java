/*
 * Passes dialog results for one item to audio.onTrackResult and keeps typed text from the neutral
 * or positive button in audio.lastInput.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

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
		// The item is final and fixed at construction, so results are always reported against the
		// item this callback was made for.
		audio.onTrackResult(item, result);
	}

	@Override
	public final void onError(String text, int which) {
		switch (which) {
			// Only the neutral and positive buttons keep the typed text. The negative one and any other value discard it.
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
				audio.lastInput = text;
				break;

			case DialogInterface.BUTTON_NEGATIVE:
			default:
				break;
		}
	}
}
