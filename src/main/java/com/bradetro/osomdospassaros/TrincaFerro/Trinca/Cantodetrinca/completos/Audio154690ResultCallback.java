/*
 * Routes a finished dialog result to owner.onTrackResult together with the item captured at
 * construction, and copies error text into owner.enteredText for two of the dialog buttons.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Bound to one audio item, so the dialog result is handed back together with the item it was
 * opened for.
 */
final class Audio154690ResultCallback implements Dialogs.ResultCallback
{
   final Audio154690 owner;
   final AudioItem audioItem;
   
   Audio154690ResultCallback(Audio154690 owner, AudioItem audioItem)
	  {
	    this.owner = owner;
	    this.audioItem = audioItem;
	  }

	  @Override
	  public final void onResult(TrackResult result)
	  {
	    // audioItem is final, so each callback reports the item it was created for, whatever the
	    // result holds.
	    this.owner.onTrackResult(this.audioItem, result);
	  }

   // Only the neutral and positive dialog buttons keep the entered text
   @Override
   public final void onError( String s, int button) {
      if (button != DialogInterface.BUTTON_NEUTRAL && button != DialogInterface.BUTTON_POSITIVE) {
         return;
      }
      this.owner.enteredText = s;
   }
}
