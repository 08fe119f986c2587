/*
 * Failure path that changes none of the track fields or trackDialogRequested and does not call
 * finishTrackInfoRequest, so whatever an earlier item left in the fields stays there.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154692ToastRunnable implements Runnable {
	final Audio154692 activity;
	
	Audio154692ToastRunnable(Audio154692 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// On failure, dialog 3 is removed and a toast is shown instead of the track dialog.
		activity.removeDialog(3);
		Toast.makeText(
			activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
