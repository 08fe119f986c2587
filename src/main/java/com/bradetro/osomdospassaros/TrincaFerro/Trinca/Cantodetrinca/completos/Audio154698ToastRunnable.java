/*
 * Failure path for a track info request: closes dialog 3 and shows a long toast without touching
 * the track fields or trackInfoLoaded.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154698ToastRunnable implements Runnable {
	final Audio154698 audio;

	Audio154698ToastRunnable(Audio154698 audio154698) {
		audio = audio154698;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so this Runnable has to run on one.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
