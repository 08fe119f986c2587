/*
 * Failure path: removes dialog 3 and shows a long toast, leaving the track fields and
 * trackInfoReady untouched and without showing dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154711ToastRunnable implements Runnable {
    final Audio154711 activity;

    Audio154711ToastRunnable( final Audio154711 inCortes225) {
        this.activity = inCortes225;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
