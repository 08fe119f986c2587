/*
 * Answers the track dialog for one item. onResult passes the item and result to the screen's
 * onTrackResult, which reads metadata only for the positive button. onError only records a message
 * on the screen.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class Audio158744ResultCallback
implements Dialogs.ResultCallback {
    final AudioItem item;
    final Audio158744 activity;

    Audio158744ResultCallback(Audio158744 audio158744, AudioItem audioItem) {
        this.activity = audio158744;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.activity.onTrackResult(this.item, trackResult);
    }

    /**
     * Only the neutral and positive buttons store the message. Others are ignored and leave errorMessage
     * unchanged.
     */
    @Override
    public final void onError(String string2, int n) {
        if (n != DialogInterface.BUTTON_NEUTRAL) {
            if (n != DialogInterface.BUTTON_POSITIVE) {
                return;
            }
        }
        this.activity.errorMessage = string2;
    }
}
