/*
 * Fills the activity's info fields from the item alone and then shows the info dialog. It follows
 * the same steps and order as the callback for loaded info.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Shows the track info dialog with the item's own data only.
 */
final class AudioInfoRunnable implements Runnable {
    final Audio154689 activity;
    final AudioItem item;

    AudioInfoRunnable(final Audio154689 audio154689, final AudioItem audioItem) {
        this.activity = audio154689;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();

        // Artist, album, genre and comment are always blanked, so an earlier track's values never
        // carry over.
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;

        activity.composeInfoText();

        activity.trackInfoShown = true;
        activity.resetInfoDialog();
        activity.showDialog(2);
    }
}
