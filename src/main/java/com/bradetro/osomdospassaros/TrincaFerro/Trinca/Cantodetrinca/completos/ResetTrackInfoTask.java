/*
 * Runnable that sets an Audio154706's track fields for one item from only its file name and path,
 * then reopens the info dialog.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Same steps as AudioTrackInfoListener with the text fields always cleared.
 */
final class ResetTrackInfoTask implements Runnable {
  final Audio154706 audio;
  final AudioItem item;

  ResetTrackInfoTask(Audio154706 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);

    audio.finishTrackInfoRequest();

    audio.trackId = item.fileName;
    audio.artist = "";
    audio.album = "";
    audio.genre = "";
    audio.subtitle = "";
    audio.imageUrl = item.path;

    // composeInfoText runs after every field is assigned, and trackInfoReady is set only after it.
    audio.composeInfoText();

    audio.trackInfoReady = true;
    audio.resetInfoDialog();
    audio.showDialog(2);
  }
}
