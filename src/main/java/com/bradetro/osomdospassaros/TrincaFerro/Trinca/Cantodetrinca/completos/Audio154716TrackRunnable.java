/*
 * Matches Audio154716TrackInfoListener given a null result, so dialog 2 shows only the item's
 * title and file name.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154716TrackRunnable
implements Runnable {
    final Audio154716 activity;
    final AudioItem item;

    Audio154716TrackRunnable(Audio154716 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the info dialog without lookup data: every text field except title and file is
        // empty.
        this.activity.removeDialog(3);
        // Ends the pending request, as the listener does.
        this.activity.finishTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        this.activity.infoAuthor = "";
        this.activity.infoDescription = "";
        this.activity.infoDetails = "";
        this.activity.infoNotes = "";
        this.activity.infoFile = this.item.fileName;
        // Runs after all fields are set; showingInfo is raised before resetInfoDialog and
        // showDialog, keeping the listener's order.
        this.activity.composeInfoText();
        this.activity.showingInfo = true;
        this.activity.resetInfoDialog();
        this.activity.showDialog(2);
    }
}
