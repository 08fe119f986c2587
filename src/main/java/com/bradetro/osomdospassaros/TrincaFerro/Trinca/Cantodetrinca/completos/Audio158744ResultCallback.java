package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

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
     * Only codes -3 and -1 store the message. Every other code is ignored and leaves errorMessage
     * unchanged.
     */
    @Override
    public final void onError(String string2, int n) {
        if (n != -3) {
            if (n != -1) {
                return;
            }
        }
        this.activity.errorMessage = string2;
    }
}
