/*
 * Failure path for Audio154702 that closes dialog 3 and shows a long toast, with no info fields or
 * flags changed.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154702ToastRunnable
  implements Runnable
{
  final Audio154702 owner;

  Audio154702ToastRunnable(Audio154702 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
