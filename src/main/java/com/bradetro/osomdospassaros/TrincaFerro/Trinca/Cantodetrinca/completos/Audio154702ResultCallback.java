/*
 * Dialog callback for an Audio154702 item. onResult forwards the result with the captured item to
 * onTrackResult, and onError stores text on the activity for two button codes.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class Audio154702ResultCallback
  implements Dialogs.ResultCallback
{
  final Audio154702 owner;
  /**
   * Captured once, so later results are matched to the item that started them.
   */
  final AudioItem item;

  Audio154702ResultCallback(Audio154702 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    owner.onTrackResult(item, paramTrackResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only the neutral and positive dialog buttons keep the text
    if ((paramInt != DialogInterface.BUTTON_NEUTRAL) && (paramInt != DialogInterface.BUTTON_POSITIVE)) {
      return;
    }
    // Text from any other button is discarded, so enteredText keeps its earlier value.
    owner.enteredText = paramString;
  }
}
