/*
 * Closes dialog 3 on Audio154691 and shows a long toast saying track info could not be obtained;
 * it must run on a thread with a Looper, since Toast.makeText needs one.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154691ToastRunnable implements Runnable {
    Audio154691ToastRunnable(final Audio154691 a) { outer = a; }

    final Audio154691 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
