/*
 * Fills the activity's track fields from one captured item and the looked-up info, rebuilds the
 * text and opens dialog 2. Title and path always come from the item.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154717TrackInfoListener implements TrackInfoListener {
    final Audio154717 owner;
    final AudioItem    item;

    Audio154717TrackInfoListener(Audio154717 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 and the progress display are removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();

        owner.trackName = item.title;
        // A null info clears the fields, so no values from the previous track remain.
        if (info != null) {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.genre = info.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        // The year is always cleared, whether or not info is present.
        owner.year = "";
        // The path comes from the item even when info is present.
        owner.trackPath = item.path;

        // Reads all six fields, so it must follow their assignments.
        owner.composeInfoText();
        // Set before resetInfoDialog runs.
        owner.infoLoaded = true;
        owner.resetInfoDialog();

        owner.showDialog(2);
    }
}
