/*
 * Dialog callback for one item of an Audio154701. Results go to onTrackResult together with the
 * stored item, and errors may set the activity's errorMessage.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class Audio154701ResultCallback implements Dialogs.ResultCallback {
	final Audio154701 audio;
	final AudioItem item;
	
	Audio154701ResultCallback(Audio154701 ctx, AudioItem item) {
		audio = ctx;
		this.item = item;
	}
	
	
	@Override
	public final void onResult(TrackResult result) {
		// Pairs the result with the item captured at construction.
		audio.onTrackResult(item, result);
	}
	
	
	/**
	 * Only the neutral and positive buttons store the message on the activity; others are ignored.
	 */
	@Override
	public final void onError(String message, int code) {
		switch(code) {
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
				audio.errorMessage = message;
				break;
		}
	}
	
}
