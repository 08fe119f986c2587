/*
 * Failure path that, unlike Audio154713TrackRunnable, leaves the dialog fields and
 * trackDialogShown as they were and never shows dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154713ToastRunnable implements Runnable {

    final Audio154713 outer;


    Audio154713ToastRunnable(Audio154713 owner)
    {
        outer = owner;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a message instead.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
