/*
 * Runnable that closes dialog 3 on its Audio154700 and shows a long toast saying track info could
 * not be got; it changes no track fields.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154700ToastRunnable implements Runnable
{
	final Audio154700 owner;

	Audio154700ToastRunnable(Audio154700 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		// Dialog 3 is removed before the message is shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
