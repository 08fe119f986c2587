/*
 * Failure path of the track-info lookup for Audio158747; AudioSourceInfoCallback is the success
 * path.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. Toast needs a looper thread, so this is meant to be
 * posted to the UI thread.
 */
final class AudioSourceErrorRunnable implements Runnable {
    final Audio158747 activity;

    AudioSourceErrorRunnable(Audio158747 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Unlike the success path, the info fields and the pending request are left untouched, and
        // dialog 2 is not shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
