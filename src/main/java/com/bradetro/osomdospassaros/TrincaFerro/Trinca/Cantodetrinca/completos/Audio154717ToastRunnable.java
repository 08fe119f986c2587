/*
 * Failure path for a track info request: removes dialog 3, then shows a long toast from the string
 * resource.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154717ToastRunnable implements Runnable {
    final Audio154717 owner;

    Audio154717ToastRunnable(Audio154717 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 2 is not shown and infoLoaded is left unchanged.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
