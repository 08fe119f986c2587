package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154702ResultCallback
  implements Dialogs.ResultCallback
{
  final Audio154702 this$0;
  final AudioItem val$a;

  Audio154702ResultCallback(Audio154702 paramAudio154702, AudioItem paramAudioItem)
  {
    this$0 = paramAudio154702;
    val$a = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    this$0.onTrackResult(val$a, paramTrackResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // -3 and -1 are the neutral and positive dialog buttons
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    // Text from any other button is discarded, so enteredText keeps its earlier value.
    this$0.enteredText = paramString;
  }
}
