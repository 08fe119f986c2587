/*
 * Pairs one activity with one AudioItem, so lookup results are reported against that item and
 * selected error messages land in errorMessage.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Bound to one activity and the AudioItem it was created for.
 */
final class Audio154717ResultCallback implements Dialogs.ResultCallback {
    final Audio154717 owner;
    final AudioItem    item;

    /**
     * Both references are final and set only here, so one callback serves one item for its
     * lifetime.
     */
    Audio154717ResultCallback(Audio154717 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        // Applies the result to the item captured at creation, not to the current one.
        owner.onTrackResult(item, result);
    }

    /**
     * For other codes errorMessage keeps its previous value.
     */
    @Override
    public final void onError(String message, int code) {
        // Only the messages of the neutral and positive buttons are kept
        if (code == DialogInterface.BUTTON_NEUTRAL || code == DialogInterface.BUTTON_POSITIVE) {
            // For example, BUTTON_NEGATIVE fails both tests, so the earlier message stays.
            owner.errorMessage = message;
        }
    }
}
