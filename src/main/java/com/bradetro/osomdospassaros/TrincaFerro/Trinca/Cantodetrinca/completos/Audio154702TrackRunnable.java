package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154702TrackRunnable
  implements Runnable
{
  final Audio154702 this$0;
  final AudioItem val$a;

  Audio154702TrackRunnable(Audio154702 paramAudio154702, AudioItem paramAudioItem)
  {
    this$0 = paramAudio154702;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Same result as the track-info callback when no info is available: only name and path are
    // filled, and all tag fields are blank.
    this$0.removeDialog(3);
    this$0.finishTrackInfoRequest();
    this$0.infoName = val$a.fileName;
    this$0.infoTitle = "";
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoComment = "";
    this$0.infoPath = val$a.path;
    this$0.composeInfoText();
    this$0.infoDialogOpen = true;
    this$0.resetInfoDialog();
    this$0.showDialog(2);
  }
}
