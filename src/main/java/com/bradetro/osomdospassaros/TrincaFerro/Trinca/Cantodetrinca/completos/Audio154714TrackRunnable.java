/*
 * Used in place of Audio154714TrackInfoListener when no info exists; its steps match that listener
 * given null.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Shows dialog 2 with only the item's title and duration; every other track field is emptied.
 */
final class Audio154714TrackRunnable implements Runnable
{
  final Audio154714 owner;
  final AudioItem audioItem;

  Audio154714TrackRunnable(Audio154714 activity, AudioItem item)
  {
    owner = activity;
    audioItem = item;
  }

  @Override
  public final void run()
  {
           owner.removeDialog(3);
         // Ends the pending request before the fields change.
         owner.finishTrackInfoRequest();

      /* info about current track */
      owner.trackTitle = audioItem.title;
      // Empty strings, not nulls, so no earlier track's values remain.
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
      owner.trackComment = "";

      owner.trackDuration = audioItem.duration;

         // Runs after all six fields are set; showTrackInfo is raised before resetInfoDialog and
         // showDialog, as in the listener.
         owner.composeInfoText();
      owner.showTrackInfo = true;
         owner.resetInfoDialog();
      owner.showDialog(2);
        }

}
