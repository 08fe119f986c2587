/*
 * Runs when a track-info lookup for Audio154719 fails. It touches a dialog and a toast, so it must
 * run on the UI thread.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class TrackItemErrorRunnable implements Runnable {

	final Audio154719 audio;


	TrackItemErrorRunnable(Audio154719 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		// Only dialog 3 is dismissed here; the track fields are unchanged and dialog 2 is not
		// shown.
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}
}
