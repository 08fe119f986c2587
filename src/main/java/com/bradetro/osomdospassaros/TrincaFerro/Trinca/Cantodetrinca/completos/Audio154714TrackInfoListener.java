/*
 * Callback for a finished lookup on one captured item: the item supplies title and duration, and
 * the info supplies artist, album and genre when present.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Fills the track fields from the item and, if present, the looked-up info, then shows dialog 2.
 */
final class Audio154714TrackInfoListener implements TrackInfoListener
{
  final Audio154714 owner;
  final AudioItem audioItem;

  Audio154714TrackInfoListener(Audio154714 activity, AudioItem item)
  {
    owner = activity;
    audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
           owner.removeDialog(3);
         // Ends the pending request before any field is rewritten.
         owner.finishTrackInfoRequest();

      /* info about current track */
      owner.trackTitle = audioItem.title;
         // Null info leaves artist, album and genre empty rather than null or holding an earlier
         // track's values.
         if (null != info)
{
   owner.trackArtist = info.artist;
   owner.trackAlbum = info.album;
   owner.trackGenre = info.genre;
  }
else {
  owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
   // The comment is never taken from info, so it is cleared on every call.
   owner.trackComment = "";

      // Duration always comes from the item, never from the looked-up info.
      owner.trackDuration = audioItem.duration;

         // Reads all six fields, so it must come after them and before dialog 2 is shown.
         owner.composeInfoText();
      owner.showTrackInfo = true;
         owner.resetInfoDialog();
      owner.showDialog(2);
        }

}
