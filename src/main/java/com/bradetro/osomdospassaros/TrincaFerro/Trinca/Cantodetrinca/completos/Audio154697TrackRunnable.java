/*
 * No-info path for one item: it closes dialog 3, ends the request and fills Audio154697's info
 * fields from the item alone, blanking the tag fields, before composing the text and showing
 * dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154697TrackRunnable implements Runnable {
    final AudioItem item;
    final Audio154697 activity;

    Audio154697TrackRunnable(Audio154697 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Gives the same fields as a null TrackInfo in Audio154697TrackInfoListener, in the same order.
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.composeInfoText();
        // trackInfoShown is set true here too, so the state before dialog 2 opens does not depend
        // on whether tags were read.
        this.activity.trackInfoShown = true;
        this.activity.resetInfoDialog();
        this.activity.showDialog(2);
    }
}
