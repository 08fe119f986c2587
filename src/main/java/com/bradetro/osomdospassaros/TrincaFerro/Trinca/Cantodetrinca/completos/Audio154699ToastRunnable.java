package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154699ToastRunnable implements Runnable {

	final Audio154699 this$0;

	Audio154699ToastRunnable(final Audio154699 Audio154699_xis) {

		this.this$0 = Audio154699_xis;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Removes dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
			.show();
	}

}
