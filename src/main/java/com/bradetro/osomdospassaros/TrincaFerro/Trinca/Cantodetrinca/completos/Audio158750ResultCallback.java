/*
 * Answers the track dialog for one item. A result goes to the screen's onTrackResult, which starts
 * the metadata read only for the positive button. An error only records its tag on the screen and
 * starts nothing.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Result callback: a track result is forwarded to the owner together with the item this callback
 * was created for.
 */
final class Audio158750ResultCallback implements Dialogs.ResultCallback
{
    final Audio158750 owner;
    final AudioItem item;

	Audio158750ResultCallback(final Audio158750 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.item=audioItem;
	}

	@Override
	public final void onResult(final TrackResult result)
	{
		this.owner.onTrackResult(this.item, result);
	}

	@Override
	public final void onError(final String tag, final int which)
	{
		switch(which)
		{
		// BUTTON3 (neutral) and BUTTON1 (positive) both store the tag. Any other button leaves
		// selectedTag unchanged.
		case DialogInterface.BUTTON3:
		case DialogInterface.BUTTON1:
			this.owner.selectedTag=tag;
			break;
		}
	}
}
