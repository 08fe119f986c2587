package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

/**
 * Dialog callback for one track item. Results go to the outer Audio158740 together with the item
 * this callback was created for.
 */
final class TrackResultCallback implements Dialogs.ResultCallback {
    final Audio158740 outer;
    final AudioItem item;

    TrackResultCallback(Audio158740 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String str, int i) {
        // The positive and neutral buttons keep the entered text in dialogText; the negative one and
        // any other code discard it.
        switch (i) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                this.outer.dialogText = str;
                return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                return;
        }
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.outer.onTrackResult(this.item, trackResult);
    }
}
