/*
 * Moves one item's title and path, plus any looked-up artist, album and genre, into the activity's
 * dialog fields, then rebuilds the text and shows dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154713TrackInfoListener implements TrackInfoListener {

    final Audio154713 outer;
    final AudioItem item;


    Audio154713TrackInfoListener(Audio154713 owner, AudioItem audioitem)
    {
        outer = owner;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo t)
    {
        // Dialog 3 is closed before dialog 2 opens with this track's details.
        outer.removeDialog(3);
        // Ends the pending request before the fields change.
        outer.finishTrackInfoRequest();
        outer.dialogTitle = item.title;
        if(t != null)
        {
            outer.dialogPrimaryInfo = t.artist;
            outer.dialogSecondaryInfo = t.album;
            outer.dialogExtraInfo = t.genre;
        } else
        {
            // Null info blanks the fields, so nothing from a previously shown track remains.
            outer.dialogPrimaryInfo = "";
            outer.dialogSecondaryInfo = "";
            outer.dialogExtraInfo = "";
        }
        // The note never comes from the info, so it is cleared on every call.
        outer.dialogNote = "";
        outer.dialogPath = item.path;
        // Reads all six fields, so it must follow their assignments.
        outer.composeInfoText();
        outer.trackDialogShown = true;
        outer.resetInfoDialog();
        outer.showDialog(2);
    }
}
