package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154700ToastRunnable implements Runnable
{
	final Audio154700 this$0;

	Audio154700ToastRunnable(Audio154700 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);

		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
