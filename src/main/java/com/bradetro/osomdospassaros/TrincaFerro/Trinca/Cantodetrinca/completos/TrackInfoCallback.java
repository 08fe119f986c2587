/*
 * Fills the Audio154709 activity's info fields for one AudioItem when a TrackInfo arrives, then
 * replaces dialog 3 with dialog 2. The title and file name come from the item; the artist, album
 * and year come from trackInfo, or are blank when it is null.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audio154709 activity;
  final AudioItem item;

  TrackInfoCallback(Audio154709 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.finishTrackInfoRequest();
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoFileName = this.item.fileName;
    this.activity.composeInfoText();
    // Set before resetInfoDialog and showDialog run, which need the composed text.
    this.activity.trackInfoShown = true;
    this.activity.resetInfoDialog();
    this.activity.showDialog(2);
  }
}
