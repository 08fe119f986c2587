package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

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
    public final void onError(String errorMessage, int errorType)
    {
        // Only error types -3 and -1 keep the message on the outer class; 0, -2 and all other
        // types drop it.
        switch(errorType)
        {
        case -3: 
        case -1: 
            break;

        case -2: 
        case 0: 
        default:
            return;
        }
        outer.lastErrorMessage = errorMessage;
    }
}
