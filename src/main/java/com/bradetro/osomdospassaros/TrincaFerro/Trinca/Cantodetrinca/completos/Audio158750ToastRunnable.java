/*
 * Runs on the UI thread when reading a track's metadata throws. Closing the progress dialog keeps
 * the screen from waiting indefinitely.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast. No edit fields are touched and editPending is
 * not set.
 */
final class Audio158750ToastRunnable implements Runnable
{
    final Audio158750 owner;

	Audio158750ToastRunnable(final Audio158750 owner) { this.owner = owner; }

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
