/*
 * Bridges a dialog outcome back to an Audio154700 activity for one item. Results are forwarded
 * together with that item, while errors only update the activity's downloadError, and only for two
 * button codes.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Receives the audio info requested for an item.
 */
final class Audio154700ResultCallback implements Dialogs.ResultCallback
{
	/**
	 * Fixed at construction, so every result this callback forwards is tied to the item it was
	 * created for.
	 */
	final AudioItem item;
	final Audio154700 owner;

	Audio154700ResultCallback(Audio154700 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult audioinfo)
	{
		// The result for this item is handed back to the enclosing Audio154700.
		owner.onTrackResult(item, audioinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// only the neutral and positive buttons are kept
		if (i != DialogInterface.BUTTON_NEUTRAL && i != DialogInterface.BUTTON_POSITIVE)
		{
			return;
		}
		// Each kept error overwrites the previous message, so only the latest remains.
		owner.downloadError = s;
	}
}
