/*
 * Failure path: removes dialog 3 and shows a long toast, leaving the info fields and showingInfo
 * untouched and not opening dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154716ToastRunnable
implements Runnable {
    final Audio154716 activity;

    Audio154716ToastRunnable(Audio154716 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
