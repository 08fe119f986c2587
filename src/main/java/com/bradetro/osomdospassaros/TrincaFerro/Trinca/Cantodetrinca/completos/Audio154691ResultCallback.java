package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154691ResultCallback implements Dialogs.ResultCallback {
    Audio154691ResultCallback(final Audio154691 a, final AudioItem item) {
        outer = a;
        this.item = item;
    }

    final Audio154691 outer;
    final AudioItem item;

    @Override
    public final void onResult(final TrackResult result) {
        outer.handleTrackResult(item, result);
    }

    @Override
    public final void onError(final String text, final int status) {
        // Only status codes -3 and -1 update the outer status text. Every other code is ignored.
        switch (status) {
            case -3:
            case -1: {
                outer.statusText = text;
            }
        }
    }
}
