/*
 * Dialog callback for an Audio154703 item. onResult hands the result and the stored item to
 * onTrackResult, and onError may replace the activity's errorMessage.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class Audio154703ResultCallback implements Dialogs.ResultCallback {
    Audio154703ResultCallback(Audio154703 audioactivity, AudioItem audioitem) {
        super();
        activity = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        // The item comes from construction, not from the result.
        activity.onTrackResult(item, trackresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the neutral and positive buttons keep the message on the activity; any other is
        // ignored.
        switch (code) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                activity.errorMessage = message;
                break;
        }
    }

    /**
     * Declared after the methods, but final and assigned once in the constructor.
     */
    final Audio154703 activity;
    final AudioItem item;
}
