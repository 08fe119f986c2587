/*
 * Receives track info for one item and closes dialog 3. It then fills the audio object's track
 * fields, using blank strings when the info is null, and shows dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class AudioTrackInfoListener implements TrackInfoListener {
  final Audio154706 audio;
  final AudioItem item;

  AudioTrackInfoListener(Audio154706 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);

    audio.finishTrackInfoRequest();
    audio.trackId = item.fileName;

    if (trackInfo != null) {
      audio.artist = trackInfo.artist;
      audio.album = trackInfo.album;
      audio.genre = trackInfo.genre;
    }
    else {
      audio.artist = "";
      audio.album = "";
      audio.genre = "";
    }

    audio.subtitle = "";
    audio.imageUrl = item.path;

    audio.composeInfoText();

    // trackInfoReady is set only after every field and the composed text are in place, and before
    // the dialog is reset and shown.
    audio.trackInfoReady = true;

    audio.resetInfoDialog();
    audio.showDialog(2);
  }
}
