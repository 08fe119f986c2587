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

    Audio154706.access$5300(audio);

    audio.trackId = item.fileName;
    audio.artist = "";
    audio.album = "";
    audio.genre = "";
    audio.subtitle = "";
    audio.imageUrl = item.path;

    Audio154706.access$5100(audio);

    // Set after every field is assigned and before dialog 2 is shown.
    audio.trackInfoReady = true;
    Audio154706.access$5500(audio);
    audio.showDialog(2);
  }
}
