/*
 * Sends a lookup result to the activity with the item fixed at construction, and copies error
 * messages into statusMessage for two button codes.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Passes lookup results for one item back to the activity.
 */
final class Audio154716ResultCallback
implements Dialogs.ResultCallback {
    final Audio154716 activity;
    final AudioItem item;

    Audio154716ResultCallback(Audio154716 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // The item passed on is the one captured at construction.
        this.activity.onTrackResult(this.item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the neutral and positive buttons update statusMessage; others are ignored.
        if (code != DialogInterface.BUTTON_NEUTRAL && code != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        // Overwrites any earlier message; for example, BUTTON_NEGATIVE returns above and keeps the
        // previous text.
        this.activity.statusMessage = message;
    }
}
