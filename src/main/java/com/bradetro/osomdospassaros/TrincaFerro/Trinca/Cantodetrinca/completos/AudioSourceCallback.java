package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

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
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if (i == -3 || i == -1)
        {
            activity.lastErrorMessage = s;
        }
    }
}
