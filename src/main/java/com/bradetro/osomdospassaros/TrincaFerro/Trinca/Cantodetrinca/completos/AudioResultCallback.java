/*
 * Adapts dialog results for one AudioItem onto an Audio154706. A result is forwarded together with
 * its item, while an error only stores its message on the audio object, and nothing is called.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class AudioResultCallback implements Dialogs.ResultCallback {
  final Audio154706 audio;
  final AudioItem item;

  AudioResultCallback(Audio154706 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult trackResult) {
    audio.onTrackResult(item, trackResult);
  }

  @Override
  public final void onError(String errorMessage, int statusCode) {
    // Only the neutral and positive buttons record the message. Any other button is ignored.
    if (statusCode == DialogInterface.BUTTON_NEUTRAL || statusCode == DialogInterface.BUTTON_POSITIVE)
      audio.errorMessage = errorMessage;
  }
}
