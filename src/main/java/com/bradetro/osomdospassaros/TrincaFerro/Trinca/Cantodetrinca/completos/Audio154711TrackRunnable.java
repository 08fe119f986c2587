/*
 * Path taken when no info is available: the same steps as Audio154711TrackInfoListener given null,
 * so dialog 2 shows only the item's title and description.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154711TrackRunnable implements Runnable {
    final Audio154711 activity;
    final AudioItem item;

    Audio154711TrackRunnable( final Audio154711 inCortes225, final AudioItem audioItem) {
        this.activity = inCortes225;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        // Runs after every field is set; trackInfoReady is then raised before resetInfoDialog and
        // showDialog, in the listener's order.
        this.activity.composeInfoText();
        this.activity.trackInfoReady = true;
        this.activity.resetInfoDialog();
        this.activity.showDialog(2);
    }
}
