/*
 * Forwards a lookup result to the owning activity with the item captured at construction. An error
 * message is recorded only for the neutral or positive button.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.DialogInterface;

final class Audio154713ResultCallback implements Dialogs.ResultCallback {

    final Audio154713 outer;
    final AudioItem item;


    Audio154713ResultCallback(Audio154713 owner, AudioItem audioitem)
    {
        outer = owner;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        outer.onTrackResult(item, result);
    }

    @Override
    public final void onError(String errorMessage, int which)
    {
        // Only the neutral and positive buttons keep the message on the outer class; 0, the
        // negative button and all other values drop it.
        switch(which)
        {
        case DialogInterface.BUTTON_NEUTRAL: 
        case DialogInterface.BUTTON_POSITIVE: 
            break;

        // Listing 0 and BUTTON_NEGATIVE changes nothing; they return exactly like default.
        case DialogInterface.BUTTON_NEGATIVE: 
        case 0: 
        default:
            return;
        }
        // Reached only through the break above.
        outer.lastErrorMessage = errorMessage;
    }
}
