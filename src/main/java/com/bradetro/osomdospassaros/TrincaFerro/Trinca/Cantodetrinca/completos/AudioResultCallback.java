package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Passes track lookup results on to the Audio154706 instance.
 */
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
    // Only status codes -3 and -1 record the message. Any other code is ignored.
    if (statusCode == -3 || statusCode == -1)
      audio.errorMessage = errorMessage;
  }
}
