/*
 * Success path of the metadata read, called on the UI thread with the retriever's result. Unlike
 * the 158744 listener, the title comes from the track's metadata and the label from the item's
 * description. Genre and year are not used.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Fills the owner's edit fields from the track info for one item, then shows dialog 2.
 */
final class Audio158750TrackInfoListener implements TrackInfoListener
{
    final Audio158750 owner;
    final AudioItem item;

	Audio158750TrackInfoListener(final Audio158750 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.finishTrackInfoRequest();
		this.owner.editPath = item.path;
		// A null trackInfo gives empty title, artist and album instead of nulls. Comment is always
		// reset.
		if(trackInfo!=null)
		{
			this.owner.editTitle = trackInfo.title;
			this.owner.editArtist = trackInfo.artist;
			this.owner.editAlbum = trackInfo.album;
		}
		else
		{
			this.owner.editTitle = "";
			this.owner.editArtist = "";
			this.owner.editAlbum = "";
		}
		this.owner.editComment = "";
		this.owner.editLabel = item.description;
		this.owner.composeInfoText();
		// editPending is set after every edit field is assigned and before showDialog(2).
		this.owner.editPending = true;
		// The removal makes showDialog(2) build a fresh dialog from the new infoText instead of
		// reusing the old one.
		this.owner.resetInfoDialog();
		this.owner.showDialog(2);
	}
}
