/*
 * Runs on the UI thread instead of the listener when the item's file is missing. The info dialog
 * then lists only the item's path and description.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Same edit flow as the track-info listener, but with no metadata: title, artist, album and
 * comment are all empty.
 */
final class Audio158750TrackRunnable implements Runnable
{
    final Audio158750 owner;
    final AudioItem item;

	Audio158750TrackRunnable(final Audio158750 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.finishTrackInfoRequest();
		// Path and label always come from the item.
		this.owner.editPath = item.path;
		this.owner.editTitle = "";
		this.owner.editArtist = "";
		this.owner.editAlbum = "";
		this.owner.editComment = "";
		this.owner.editLabel = item.description;
		// Must come before resetInfoDialog and showDialog(2), since the rebuilt dialog takes its
		// message from infoText.
		this.owner.composeInfoText();
		this.owner.editPending = true;
		this.owner.resetInfoDialog();
		this.owner.showDialog(2);
	}
}
