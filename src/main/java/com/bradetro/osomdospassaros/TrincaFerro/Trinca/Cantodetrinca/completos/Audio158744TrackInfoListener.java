/*
 * Success path of the metadata read, run on the UI thread with the retriever's result. The title
 * comes from the item, not from trackInfo, so trackInfo.title and the year are ignored. It ends
 * the request, fills the fields, rebuilds infoText and replaces dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio158744TrackInfoListener
implements TrackInfoListener {
    final AudioItem item;
    final Audio158744 activity;

    Audio158744TrackInfoListener(Audio158744 audio158744, AudioItem audioItem) {
        this.activity = audio158744;
        this.item = audioItem;
    }

    /**
     * A null trackInfo clears artist, album and genre, so dialog 2 never shows values left over
     * from an earlier item. Dialog 3 is removed first.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog (3);
        this.activity.finishTrackInfoRequest();
        activity.itemTitle = this.item.title;
        if (trackInfo != null) {
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
            activity.genre = trackInfo.genre;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.comment = "";
        activity.itemUri = this.item.path;
        // composeInfoText must run before resetInfoDialog and showDialog, because onCreateDialog
        // reads infoText when it rebuilds dialog 2.
        activity.composeInfoText();
        activity.infoReady = true;
        activity.resetInfoDialog();
        activity.showDialog (2);
    }
}
