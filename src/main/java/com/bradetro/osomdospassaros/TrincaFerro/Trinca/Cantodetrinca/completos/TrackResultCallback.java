package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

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
        // Codes -1 and -3 keep the entered text in dialogText; -2 and any other code discard it.
        switch (i) {
            case -3:
            case -1:
                this.outer.dialogText = str;
                return;
            case -2:
            default:
                return;
        }
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.outer.onTrackResult(this.item, trackResult);
    }
}
