/*
 * Failure path for a track info request that closes dialog 3 and shows a long toast; unlike the
 * listener and the no-info runnable, it does not call finishTrackInfoRequest or showDialog(2).
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154697ToastRunnable implements Runnable {
    final Audio154697 activity;

    Audio154697ToastRunnable(Audio154697 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only the dialog is removed and a toast shown. The info fields and trackInfoShown are
        // left as they were.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
