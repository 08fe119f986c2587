/*
 * Runs when track info cannot be loaded: it removes dialog 3 from the activity, then shows a long
 * toast that uses the activity as its context.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

/**
 * Reports that the track info could not be loaded.
 */
final class ToastErrorRunnable implements Runnable {
    final Audio154689 activity;

    ToastErrorRunnable(final Audio154689 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
