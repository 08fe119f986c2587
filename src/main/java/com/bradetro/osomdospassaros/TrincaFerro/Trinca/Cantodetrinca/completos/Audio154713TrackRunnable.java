/*
 * Equivalent to Audio154713TrackInfoListener receiving null: only the item's title and path reach
 * dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154713TrackRunnable implements Runnable {

    final Audio154713 outer;
    final AudioItem item;


    Audio154713TrackRunnable(Audio154713 owner, AudioItem audioitem)
    {
        outer = owner;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback without track info: opens the same dialog 2 with every info field left empty.
        outer.removeDialog(3);
        // Ends the pending request just as the listener does.
        outer.finishTrackInfoRequest();
        outer.dialogTitle = item.title;
        outer.dialogPrimaryInfo = "";
        outer.dialogSecondaryInfo = "";
        outer.dialogExtraInfo = "";
        outer.dialogNote = "";
        outer.dialogPath = item.path;
        // Called only after every field is set, and before trackDialogShown, resetInfoDialog and
        // showDialog, matching the listener's order.
        outer.composeInfoText();
        outer.trackDialogShown = true;
        outer.resetInfoDialog();
        outer.showDialog(2);
    }
}
