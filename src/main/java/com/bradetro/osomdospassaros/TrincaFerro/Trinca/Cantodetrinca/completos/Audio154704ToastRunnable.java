/*
 * Failure path for an Audio154704 lookup. It closes TRACK_INFO_PENDING_DIALOG by its resource id
 * and shows a long toast, leaving the pending fields and confirmingAdd as they were.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

/**
 * Handles case when no track info found
 */
final class Audio154704ToastRunnable implements Runnable {
	final Audio154704 audio;

	Audio154704ToastRunnable(Audio154704 audio) {
		this.audio = audio;
	}

	@Override
    public final void run() {
		// Only the pending dialog is dismissed. No pending track is filled in, so nothing is
		// offered for confirmation.
		audio.removeDialog(R.id.TRACK_INFO_PENDING_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
