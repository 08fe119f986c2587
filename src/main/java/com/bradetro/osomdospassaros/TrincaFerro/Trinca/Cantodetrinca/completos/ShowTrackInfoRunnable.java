/*
 * Closes dialog 3 and ends the pending track-info request, then fills the activity's info fields
 * from the item's title and description, clearing the rest, and opens dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Same as AudioSourceInfoCallback with no track info: only the title and description are filled in.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio158747 activity;

    ShowTrackInfoRunnable(Audio158747 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // Runs after every info field is assigned, so it sees the cleared artist, album, year and
        // comment.
        activity.composeInfoText();
        activity.showingTrackInfo = true;
        activity.resetInfoDialog();
        activity.showDialog(2);
    }
}
