package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Passes lookup messages and the result for one AudioItem back to the Audio154709 activity. The
 * result goes to its onTrackResult together with the item.
 */
final class TrackLoadCallback
  implements Dialogs.ResultCallback
{
  final Audio154709 activity;
  final AudioItem item;

  TrackLoadCallback(Audio154709 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only the neutral and positive buttons update the status message.
    if ((code == DialogInterface.BUTTON_NEUTRAL) || (code == DialogInterface.BUTTON_POSITIVE)) {
      this.activity.statusMessage = message;
    }
  }

  @Override
  public final void onResult(TrackResult result)
  {
      this.activity.onTrackResult(this.item, result);
  }
}
