/*
 * Failure path of Audio154709's track-info lookup; it changes no fields and does not end the
 * request.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast.
 */
final class TrackInfoFailureTask
  implements Runnable
{
  final Audio154709 activity;

  TrackInfoFailureTask(Audio154709 activity) {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Removed rather than dismissed, so the next showDialog(3) builds the dialog again.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
