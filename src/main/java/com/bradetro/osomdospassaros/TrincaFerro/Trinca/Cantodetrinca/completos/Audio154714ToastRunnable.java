/*
 * Unlike Audio154714TrackRunnable, this leaves the track fields and showTrackInfo untouched and
 * never shows dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audio154714ToastRunnable implements Runnable
{
  final Audio154714 owner;

  Audio154714ToastRunnable(Audio154714 activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
           owner.removeDialog(3);
      // The owner serves as the context from which the string resource is resolved.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

}
