/*
 * Builds and shows a dialog with two buttons, titled with the item's title. Both buttons share one
 * listener, which reports to a ResultCallback.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The track dialog: a click first passes the item's title and the button to onError, then the
 * button to onResult.
 */
final class Dialogs {
    interface ResultCallback {
        void onResult(TrackResult result);

        void onError(String text, int which);
    }

    static AlertDialog showTrackDialog(Context context, final AudioItem item, final ResultCallback callback) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Because onError runs before onResult on every click, whatever it stores is in
                // place when onResult runs. Here which is BUTTON_POSITIVE or BUTTON_NEGATIVE.
                callback.onError(item.title, which);
                callback.onResult(new TrackResult(which));
            }
        };
        // show() creates and displays the dialog at once; the dialog is returned so the caller can
        // dismiss it.
        return new AlertDialog.Builder(context)
                .setTitle(item.title)
                .setPositiveButton(R.string.track_info, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }
}
