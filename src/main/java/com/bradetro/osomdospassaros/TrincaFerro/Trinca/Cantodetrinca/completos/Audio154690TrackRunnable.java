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
	    Audio154690.access$5300(this.owner);
	    this.owner.trackFileName = this.audioItem.fileName;
	    this.owner.trackTitle = "";
	    this.owner.trackArtist = "";
	    this.owner.trackAlbum = "";
	    this.owner.trackComment = "";
	    this.owner.trackLocation = this.audioItem.path;
	    Audio154690.access$5100(this.owner);
	    this.owner.trackInfoLoaded = true;
	    Audio154690.access$5500(this.owner);
	    this.owner.showDialog(2);
	  }
   }
