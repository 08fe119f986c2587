package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154717ToastRunnable implements Runnable {
    final Audio154717 this$0;

    Audio154717ToastRunnable(Audio154717 this0) {
        this$0 = this0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 2 is not shown and infoLoaded is left unchanged.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
