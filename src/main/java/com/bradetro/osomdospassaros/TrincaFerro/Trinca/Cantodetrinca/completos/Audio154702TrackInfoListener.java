/*
 * Track-info callback for an Audio154702 item that fills the info fields, composes the text, sets
 * infoDialogOpen and opens dialog 2. Name and path come from the item, while title, artist and
 * album come from the info when it is not null.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154702TrackInfoListener
  implements TrackInfoListener
{
  final Audio154702 owner;
  final AudioItem item;

  Audio154702TrackInfoListener(Audio154702 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.finishTrackInfoRequest();
    owner.infoName = item.fileName;
    // Null info blanks these fields, so the dialog never shows values left over from a previous
    // item.
    if (paramTrackInfo != null)
    {
      owner.infoTitle = paramTrackInfo.title;
      owner.infoArtist = paramTrackInfo.artist;
      owner.infoAlbum = paramTrackInfo.album;
    }
    else
    {
      owner.infoTitle = "";
      owner.infoArtist = "";
      owner.infoAlbum = "";
    }
    // The comment is emptied whether or not info arrived.
    owner.infoComment = "";
    owner.infoPath = item.path;
    owner.composeInfoText();
    owner.infoDialogOpen = true;
    owner.resetInfoDialog();
    owner.showDialog(2);
  }
}
