/*
 * Binds one AudioItem to its dialog callback, forwarding results with that item to
 * owner.onTrackResult and keeping neutral or positive text in owner.trackInfoError.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class Audio154699ResultCallback implements Dialogs.ResultCallback {

	final AudioItem item;
	final Audio154699 owner;

	Audio154699ResultCallback(final Audio154699 owner, final AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void onResult(final TrackResult trackresult) {
		// The item is the one captured at construction, not taken from trackresult.
		owner.onTrackResult(item, trackresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only the neutral and positive buttons keep the message in trackInfoError; others are ignored.
		switch (i) {
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
				owner.trackInfoError = s;
				break;
		}
	}
}
