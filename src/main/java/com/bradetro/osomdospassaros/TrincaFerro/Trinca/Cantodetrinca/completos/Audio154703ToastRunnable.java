/*
 * Failure path for an Audio154703 lookup that closes dialog 3 and shows a long toast. It leaves
 * the info fields and the infoLoaded flag untouched.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154703ToastRunnable implements Runnable {
    Audio154703ToastRunnable(Audio154703 audioactivity) {
        super();
        activity = audioactivity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio154703 activity;
}
