/*
 * Carries one activity and one AudioItem, so a finished lookup is reported back with the item that
 * started it. Error messages are stored on the activity for two button codes.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Routes downloaded info for this item back to the activity.
 */
final class Audio154711ResultCallback implements Dialogs.ResultCallback {
    final Audio154711 activity;
    final AudioItem item;

    Audio154711ResultCallback( final Audio154711 inCortes225, final AudioItem audioItem) {
        this.activity = inCortes225;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackResult audioInfo) {
        this.activity.onTrackResult(this.item, audioInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // The neutral and positive buttons store the message. Others leave lastErrorMessage as it was.
        switch (n) {
            // There is no break, so control continues into the positive case and writes the same
            // message again; the outcome is the same as for the positive button.
            case DialogInterface.BUTTON_NEUTRAL: {
                this.activity.lastErrorMessage = s;
            }
            case DialogInterface.BUTTON_POSITIVE: {
                this.activity.lastErrorMessage = s;
            }
            default: {}
        }
    }
}
