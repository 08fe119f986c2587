package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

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
        // Codes -3 and -1 store the message. Any other code leaves lastErrorMessage as it was.
        switch (n) {
            case -3: {
                this.activity.lastErrorMessage = s;
            }
            case -1: {
                this.activity.lastErrorMessage = s;
            }
            default: {}
        }
    }
}
