package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class AudioItemListener implements Dialogs.ResultCallback {
    final Audio154689 activity;
    final AudioItem item;

    AudioItemListener(final Audio154689 audio154689, final AudioItem item) {
        this.activity = audio154689;
        this.item = item;
    }
    @Override
    public final void onError(String file, int error) {
        // Only error codes -3 and -1 record the file. Any other code returns without touching the
        // activity.
        switch (error) {
            case -3:
            case -1:
                break;
            default:
                return;
        }
        this.activity.failedFile = file;
    }

    @Override
    public final void onResult(TrackResult info) {
        // Reports the ready item together with its info back to the activity.
        activity.onTrackResult(item, info);
    }
}
