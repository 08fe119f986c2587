/*
 * Failure path: closes dialog 3 and shows a long toast, leaving the track fields and
 * showingTrackInfo unchanged.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154699ToastRunnable implements Runnable {

	final Audio154699 owner;

	Audio154699ToastRunnable(final Audio154699 owner) {

		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

}
