/*
 * Runnable that opens dialog 2 for an Audio154702 item when no track info is available.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154702TrackRunnable
  implements Runnable
{
  final Audio154702 owner;
  final AudioItem item;

  Audio154702TrackRunnable(Audio154702 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same result as the track-info callback when no info is available: only name and path are
    // filled, and all tag fields are blank.
    owner.removeDialog(3);
    // Finished before any field changes, in the same order as the listener.
    owner.finishTrackInfoRequest();
    owner.infoName = item.fileName;
    owner.infoTitle = "";
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    // Runs only after all six fields are written, so it reads this item's name and path, not those
    // of an earlier one.
    owner.composeInfoText();
    owner.infoDialogOpen = true;
    owner.resetInfoDialog();
    owner.showDialog(2);
  }
}
