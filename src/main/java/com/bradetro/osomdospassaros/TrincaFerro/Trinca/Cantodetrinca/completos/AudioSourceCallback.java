package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Passes a result to the activity's onTrackResult together with the item captured at construction.
 */
final class AudioSourceCallback implements Dialogs.ResultCallback {
    final Audio158747 activity;
    final AudioItem item;

    AudioSourceCallback(Audio158747 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        activity.onTrackResult(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only the neutral and positive buttons store the message. All other buttons are ignored.
        if (i == DialogInterface.BUTTON_NEUTRAL || i == DialogInterface.BUTTON_POSITIVE)
        {
            activity.lastErrorMessage = s;
        }
    }
}
