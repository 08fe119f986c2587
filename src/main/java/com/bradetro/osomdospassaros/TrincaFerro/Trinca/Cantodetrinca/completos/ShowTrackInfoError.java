/*
 * Runnable that removes dialog 3 from the given Audio158740 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio158740 outer;

    ShowTrackInfoError(Audio158740 audio) {
        this.outer = audio;
    }

    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
