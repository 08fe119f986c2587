/*
 * Runnable for the track-info failure path: it closes dialog 3 and shows a long toast, with the
 * audio object as the toast's Context.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio154706 audio;

  TrackInfoErrorTask(Audio154706 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Dialog 3 is dismissed before the toast.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
