/*
 * Forwards a dialog's track result to the owning Audio154710 for the item this callback was built
 * with, and on error may keep the message in the owner's lastMessage.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class Audio154710ResultCallback implements Dialogs.ResultCallback {
    final Audio154710 outer;
    final AudioItem item;

    Audio154710ResultCallback(Audio154710 audio154710, AudioItem audioitem) {
        outer = audio154710;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        outer.onTrackResult(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only the neutral and positive buttons keep the message in lastMessage; others drop it.
        switch (i) {
            // Both button codes share one branch by falling through; the DialogInterface values
            // are -3 for neutral and -1 for positive.
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                outer.lastMessage = s;
                break;

            default:
                break;
        }
    }
}
