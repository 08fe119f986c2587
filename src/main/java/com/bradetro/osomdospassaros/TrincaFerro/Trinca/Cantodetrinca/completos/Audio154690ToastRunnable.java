/*
 * Failure path for a track info request: it closes dialog 3 and shows a long toast, leaving the
 * track fields and trackInfoLoaded untouched; finishTrackInfoRequest is not called here.
 */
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
	    // Dialog 2 is not shown on this path.
	    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
   }
