package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

// Closes the waiting dialog and shows a toast that the track info is unavailable
final class TrackInfoErrorRunnable implements Runnable
{

    final Audio154712 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Audio154712 audio)
    {
        activity = audio;
    }
}
