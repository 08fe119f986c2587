/*
 * Ties one AudioItem to a dialog: onResult passes it with the result to the activity, and onError
 * keeps the message for two buttons only.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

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
        // Only the neutral and positive buttons store the message; every other button is ignored.
        switch(code) {
            case DialogInterface.BUTTON_NEUTRAL: 
            case DialogInterface.BUTTON_POSITIVE: {
                // A later neutral or positive press overwrites the earlier message while a
                // negative press leaves it, so statusMessage holds the last accepted one.
                this.activity.statusMessage = message;
                return;
            }
        }
    }
}
