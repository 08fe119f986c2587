/*
 * Runs on the UI thread instead of the listener when the item's file does not exist, so nothing is
 * read. The info dialog then shows only the item's title and path, one per line.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio158744TrackRunnable
implements Runnable {
    final AudioItem item;
    final Audio158744 activity;

    Audio158744TrackRunnable(Audio158744 audio158744, AudioItem audioItem) {
        this.activity = audio158744;
        this.item = audioItem;
    }

    /**
     * Same fields as the null-info case in Audio158744TrackInfoListener, in the same order.
     */
    @Override
    public final void run() {
        activity.removeDialog (3);
        this.activity.finishTrackInfoRequest();
        activity.itemTitle = this.item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.itemUri = this.item.path;
        // Must precede showDialog(2), since the rebuilt dialog takes its message from infoText.
        activity.composeInfoText();
        activity.infoReady = true;
        this.activity.resetInfoDialog();
        activity.showDialog (2);
    }
}
