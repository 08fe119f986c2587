/*
 * No-info path for one item: it produces the same Audio154690 state as a null TrackInfo in
 * Audio154690TrackInfoListener, calling the same owner methods in the same order.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

   final class Audio154690TrackRunnable implements Runnable
{
   final Audio154690 owner;
   final AudioItem audioItem;
   
   Audio154690TrackRunnable(Audio154690 owner, AudioItem audioItem)
	  {
	    this.owner = owner;
	    this.audioItem = audioItem;
	  }

	  @Override
	  public final void run()
	  {
	    // Fallback path with the same end state as a null TrackInfo. Only the file name and
	    // location are kept, and the dialog still opens.
	    this.owner.removeDialog(3);
	    this.owner.finishTrackInfoRequest();
	    this.owner.trackFileName = this.audioItem.fileName;
	    this.owner.trackTitle = "";
	    this.owner.trackArtist = "";
	    this.owner.trackAlbum = "";
	    this.owner.trackComment = "";
	    // Location still comes from the item's path, the one value besides the file name that this
	    // path does not blank.
	    this.owner.trackLocation = this.audioItem.path;
	    this.owner.composeInfoText();
	    this.owner.trackInfoLoaded = true;
	    this.owner.resetInfoDialog();
	    this.owner.showDialog(2);
	  }
   }
