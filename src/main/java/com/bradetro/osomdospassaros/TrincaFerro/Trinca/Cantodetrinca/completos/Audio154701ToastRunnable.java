/*
 * Failure path for an Audio154701 lookup. Unlike the no-info runnable, it opens no info dialog and
 * changes no info fields.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of track info.
 */
final class Audio154701ToastRunnable implements Runnable {
	final Audio154701 audio;
	
	Audio154701ToastRunnable(Audio154701 ctx) {
		audio = ctx;
	}
	
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
