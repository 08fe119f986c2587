package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154703ResultCallback implements Dialogs.ResultCallback {
    Audio154703ResultCallback(Audio154703 audioactivity, AudioItem audioitem) {
        super();
        activity = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Audio154703.handleTrackResult(activity, item, trackresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message on the activity; any other failure code is
        // ignored.
        switch (code) {
            case -3:
            case -1:
                activity.errorMessage = message;
                break;
        }
    }

    final Audio154703 activity;
    final AudioItem item;
}
