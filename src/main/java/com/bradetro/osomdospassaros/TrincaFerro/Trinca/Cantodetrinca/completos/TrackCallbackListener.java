package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

// Passes a track result on to the activity and keeps the path chosen
// with the neutral or positive button.
final class TrackCallbackListener implements Dialogs.ResultCallback
{

    /**
     * Only the neutral and positive buttons change selectedPath. Any other button leaves the
     * previous choice in place.
     */
    final Audio154712 activity;
    final AudioItem item;

    TrackCallbackListener(Audio154712 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        activity.onTrackResult(item, result);
    }

    @Override
    public final void onError(String choice, int button)
    {
        if (button == DialogInterface.BUTTON_NEUTRAL || button == DialogInterface.BUTTON_POSITIVE)
        {
            activity.selectedPath = choice;
        }
    }
}
