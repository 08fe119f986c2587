/*
 * Dialog callback for an Audio154704 item. Results are forwarded with the item to onTrackResult,
 * and errors may set errorTrack.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Keeps the item the lookup was started for, so the result can be matched back to it.
 */
final class Audio154704ResultCallback implements Dialogs.ResultCallback {
	final Audio154704 audio;
	final AudioItem item;

	Audio154704ResultCallback(Audio154704 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onResult(TrackResult result) {
		// The item comes from construction; onTrackResult receives both.
		audio.onTrackResult(item, result);
	}

	/**
	 * For any other code, errorTrack keeps its earlier value.
	 */
	@Override
    public final void onError(String track, int resultCode) {
		// Only the positive and neutral buttons record the track
		switch (resultCode) {
		// The two cases are written separately but make the same assignment.
		case DialogInterface.BUTTON_POSITIVE: {
			audio.errorTrack = track;
			break;
		}
		case DialogInterface.BUTTON_NEUTRAL: {
			audio.errorTrack = track;
			break;
		}
		}
	}
}
