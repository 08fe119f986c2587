/*
 * Handles the answer to a track info request for one item: it closes dialog 3, ends the request
 * and copies the item's file name and path, plus any title, artist and album from trackInfo, into
 * Audio154690. It then rebuilds the info text and opens dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

   final class Audio154690TrackInfoListener implements TrackInfoListener
   {
      final Audio154690 owner;
	  final AudioItem audioItem;

	  Audio154690TrackInfoListener(Audio154690 owner, AudioItem audioItem)
	  {
	    this.owner = owner;
	    this.audioItem = audioItem;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    // Dialog 3 is removed before dialog 2 is shown. Missing track info leaves the title,
	    // artist and album blank instead of stale. The comment is always cleared.
	    this.owner.removeDialog(3);
	    this.owner.finishTrackInfoRequest();
	    // The file name comes from the item, not from trackInfo, so it is filled on both branches;
	    // with a null trackInfo and fileName "a.mp3", composeInfoText receives ("a.mp3", "", "",
	    // "", "", path).
	    this.owner.trackFileName = this.audioItem.fileName;
	    if (trackInfo != null)
	    {
	      this.owner.trackTitle = trackInfo.title;
	      this.owner.trackArtist = trackInfo.artist;
	      this.owner.trackAlbum = trackInfo.album;
	    }
	    else
	    {
	      this.owner.trackTitle = "";
	      this.owner.trackArtist = "";
	      this.owner.trackAlbum = "";
	    }
	    this.owner.trackComment = "";
	    this.owner.trackLocation = this.audioItem.path;
	    this.owner.composeInfoText();
	    // Set before dialog 2 is shown, so that dialog sees the info as loaded.
	    this.owner.trackInfoLoaded = true;
	    this.owner.resetInfoDialog();
	    this.owner.showDialog(2);
	  }
   }
