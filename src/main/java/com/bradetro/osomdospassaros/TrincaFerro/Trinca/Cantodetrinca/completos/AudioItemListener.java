package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class AudioItemListener implements Dialogs.ResultCallback {
    final Audio154689 activity;
    final AudioItem item;

    AudioItemListener(final Audio154689 audio154689, final AudioItem item) {
        this.activity = audio154689;
        this.item = item;
    }
    @Override
    public final void onError(String file, int which) {
        // Only the neutral and positive buttons record the file. Any other button returns without
        // touching the activity.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                break;
            default:
                return;
        }
        this.activity.failedFile = file;
    }

    @Override
    public final void onResult(TrackResult result) {
        // Reports the clicked button together with its item back to the activity.
        activity.onTrackResult(item, result);
    }
}
