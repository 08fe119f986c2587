/*
 * Moves one item's title and file name, plus any looked-up artist, album and genre, into the
 * activity's info fields, then rebuilds the text and opens dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154716TrackInfoListener
implements TrackInfoListener {
    final Audio154716 activity;
    final AudioItem item;

    Audio154716TrackInfoListener(Audio154716 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and dialog 2 shown only after all info fields are set.
        this.activity.removeDialog(3);
        // Ends the pending request before the fields are rewritten.
        this.activity.finishTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // A null result leaves author, description and details empty, so only title and file show.
        // Notes are always cleared.
        if (trackInfo != null) {
            this.activity.infoAuthor = trackInfo.artist;
            // Album is stored in infoDescription and genre in infoDetails; composeInfoText later
            // passes them on by position.
            this.activity.infoDescription = trackInfo.album;
            this.activity.infoDetails = trackInfo.genre;
        } else {
            this.activity.infoAuthor = "";
            this.activity.infoDescription = "";
            this.activity.infoDetails = "";
        }
        this.activity.infoNotes = "";
        this.activity.infoFile = this.item.fileName;
        // Reads all six fields, so it must follow their assignments.
        this.activity.composeInfoText();
        this.activity.showingInfo = true;
        this.activity.resetInfoDialog();
        this.activity.showDialog(2);
    }
}
