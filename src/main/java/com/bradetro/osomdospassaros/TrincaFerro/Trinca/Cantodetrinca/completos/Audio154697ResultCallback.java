package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Forwards results for the captured item to the activity's onTrackResult.
 */
final class Audio154697ResultCallback implements Dialogs.ResultCallback {
    final AudioItem item;
    final Audio154697 activity;

    Audio154697ResultCallback(Audio154697 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.activity.onTrackResult(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message; every other code is ignored.
        switch(code) {
            case -3: 
            case -1: {
                this.activity.statusMessage = message;
                return;
            }
        }
    }
}
