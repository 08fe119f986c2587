/*
 * Runs on the UI thread when reading a track's metadata throws. It ends the wait without touching
 * any of the screen's info fields.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio158744ToastRunnable
implements Runnable {
    final Audio158744 activity;

    Audio158744ToastRunnable(Audio158744 audio158744) {
        this.activity = audio158744;
    }

    /**
     * Removes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        activity.removeDialog (3);
        Toast.makeText (this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }
}
