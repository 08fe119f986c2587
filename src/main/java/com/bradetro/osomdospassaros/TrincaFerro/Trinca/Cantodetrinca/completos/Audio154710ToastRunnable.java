/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154710ToastRunnable implements Runnable {
    final Audio154710 outer;

    Audio154710ToastRunnable(Audio154710 audio154710) {
        outer = audio154710;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
