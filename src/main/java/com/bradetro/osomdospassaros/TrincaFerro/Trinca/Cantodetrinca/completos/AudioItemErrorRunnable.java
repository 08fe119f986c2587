/*
 * Runs on the failure path of a track-info lookup for Audio154707. It touches a dialog and shows a
 * toast, so it must run on the UI thread.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be retrieved.
 */
final class AudioItemErrorRunnable implements Runnable {

	final Audio154707 owner;

	AudioItemErrorRunnable(Audio154707 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Removed rather than just dismissed, so the next showDialog(3) builds the dialog again.
		owner.removeDialog(3);
		// A long toast, because no other error view is shown for this failure.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
