/*
 * No-info path: the same steps as Audio154717TrackInfoListener given null, so only title and path
 * reach dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154717TrackRunnable implements Runnable {
    final Audio154717 owner;
    final AudioItem    item;

    Audio154717TrackRunnable(Audio154717 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Ends the pending request before the fields change.
        owner.finishTrackInfoRequest();

        owner.trackName = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.year = "";
        owner.trackPath = item.path;
        owner.composeInfoText();
        // Raised before resetInfoDialog, as in the listener.
        owner.infoLoaded = true;
        owner.resetInfoDialog();
        owner.showDialog(2);
    }
}
