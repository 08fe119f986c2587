/*
 * Fills the activity's info fields from the item alone, blanking artist, album, year and comment,
 * then closes dialog 3 and opens dialog 2. This is the same sequence TrackInfoDialogListener runs
 * when it receives null track info.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

// Shows the information dialog with only the item's own title and duration
final class TrackInfoUpdateRunnable implements Runnable
{

    final Audio154712 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.itemTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.itemDuration = item.duration;
        // All info fields are assigned before composeInfoText runs and before infoReady is set.
        activity.composeInfoText();
        activity.infoReady = true;
        activity.resetInfoDialog();
        activity.showDialog(2);
    }

    TrackInfoUpdateRunnable(Audio154712 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
