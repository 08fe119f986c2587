/*
 * Opens the track info dialog for one AudioItem without fetched details. It closes dialog 3, ends
 * the pending request, keeps only the item's title and path, and blanks the rest, following the
 * same steps as Audio154691TrackInfoListener given a null result.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154691TrackRunnable implements Runnable {
    Audio154691TrackRunnable(final Audio154691 a, final AudioItem item) {
        outer = a;
        this.item = item;
    }

    final Audio154691 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";

        outer.trackComment = "";

        outer.trackLocation = item.path;

        outer.composeInfoText();
        outer.trackInfoLoaded = true;
        outer.resetInfoDialog();
        outer.showDialog(2);
    }
}
