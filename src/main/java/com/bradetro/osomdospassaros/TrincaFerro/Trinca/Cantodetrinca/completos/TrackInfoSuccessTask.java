/*
 * A Runnable that shows the info dialog for one AudioItem using only its title and file name, with
 * the artist, album, year and comment blank. It makes the same sequence of activity calls as
 * TrackInfoCallback does when its result is null.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class TrackInfoSuccessTask
  implements Runnable
{
  final Audio154709 activity;
  final AudioItem item;

  TrackInfoSuccessTask(Audio154709 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.finishTrackInfoRequest();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoFileName = this.item.fileName;
    this.activity.composeInfoText();
    this.activity.trackInfoShown = true;
    this.activity.resetInfoDialog();
    this.activity.showDialog(2);
  }
}
