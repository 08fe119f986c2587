package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

final class Audio154702ToastRunnable
  implements Runnable
{
  final Audio154702 this$0;

  Audio154702ToastRunnable(Audio154702 paramAudio154702)
  {
    this$0 = paramAudio154702;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
