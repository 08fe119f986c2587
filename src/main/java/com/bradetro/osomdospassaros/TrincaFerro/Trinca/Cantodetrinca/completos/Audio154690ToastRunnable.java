package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.widget.Toast;

   final class Audio154690ToastRunnable implements Runnable
   {
   final Audio154690 owner;
   	 
   Audio154690ToastRunnable(Audio154690 owner)
	  {
	    this.owner = owner;
	  }

	  @Override
	  public final void run()
	  {
	    this.owner.removeDialog(3);
	    // Toast duration 1 is Toast.LENGTH_LONG. Dialog 2 is not shown on this path.
	    Toast.makeText(this.owner, com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.R.string.unable_to_get_track_info, 1).show();
	  }
   }
