package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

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
    // Only codes -3 and -1 update the status message.
    if ((code == -3) || (code == -1)) {
      this.activity.statusMessage = message;
    }
  }

  @Override
  public final void onResult(TrackResult result)
  {
      this.activity.onTrackResult(this.item, result);
  }
}
