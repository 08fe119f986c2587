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
		// Removes dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
			.show();
	}

}
