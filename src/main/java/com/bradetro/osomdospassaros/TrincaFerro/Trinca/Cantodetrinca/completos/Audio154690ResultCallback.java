package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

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
	    this.owner.onTrackResult(this.audioItem, result);
	  }

   // Only the neutral (-3) and positive (-1) dialog buttons keep the entered text
   @Override
   public final void onError( String s, int button) {
      if (button != -3 && button != -1) {
         return;
      }
      this.owner.enteredText = s;
   }
}
