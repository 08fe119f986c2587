/*
 * Passes a dialog's track result back to Audio154691 together with the AudioItem captured when the
 * callback was created, and records the error text for certain button statuses.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class Audio154691ResultCallback implements Dialogs.ResultCallback {
    Audio154691ResultCallback(final Audio154691 a, final AudioItem item) {
        outer = a;
        this.item = item;
    }

    final Audio154691 outer;
    final AudioItem item;

    @Override
    public final void onResult(final TrackResult result) {
        outer.onTrackResult(item, result);
    }

    @Override
    public final void onError(final String text, final int status) {
        // Only the neutral and positive buttons update the outer status text; others are ignored.
        switch (status) {
            case DialogInterface.BUTTON_NEUTRAL:
            // BUTTON_NEUTRAL has no body and falls through to this case, so both share this single
            // assignment.
            case DialogInterface.BUTTON_POSITIVE: {
                outer.statusText = text;
            }
        }
    }
}
