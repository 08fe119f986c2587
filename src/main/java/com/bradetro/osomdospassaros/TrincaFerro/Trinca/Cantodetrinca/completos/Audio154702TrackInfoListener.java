package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154702TrackInfoListener
  implements TrackInfoListener
{
  final Audio154702 this$0;
  final AudioItem val$a;

  Audio154702TrackInfoListener(Audio154702 paramAudio154702, AudioItem paramAudioItem)
  {
    this$0 = paramAudio154702;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.finishTrackInfoRequest();
    this$0.infoName = val$a.fileName;
    // Null info blanks these fields, so the dialog never shows values left over from a previous
    // item.
    if (paramTrackInfo != null)
    {
      this$0.infoTitle = paramTrackInfo.title;
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
    }
    else
    {
      this$0.infoTitle = "";
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
    }
    this$0.infoComment = "";
    this$0.infoPath = val$a.path;
    this$0.composeInfoText();
    this$0.infoDialogOpen = true;
    this$0.resetInfoDialog();
    this$0.showDialog(2);
  }
}
