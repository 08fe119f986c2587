/*
 * Binds one AudioItem to its dialog callback: results go to activity.onTrackResult with that item,
 * and error text from the positive or neutral button goes to activity.dialogResult.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class Audio154692ResultCallback implements Dialogs.ResultCallback {
	final Audio154692 activity;
	final AudioItem audioItem;
	
	Audio154692ResultCallback(Audio154692 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		// The item is the one fixed at construction, so the result is matched to the item the
		// factory was given.
		activity.onTrackResult(audioItem, trackResult);
	}

	@Override
	public final void onError(String result, int option) {
		// Only the positive and neutral buttons store the result. Any other option leaves the
		// previous dialogResult in place.
		switch (option) {
		case DialogInterface.BUTTON_POSITIVE:
		case DialogInterface.BUTTON_NEUTRAL:
			activity.dialogResult = result;
		}
	}
}
