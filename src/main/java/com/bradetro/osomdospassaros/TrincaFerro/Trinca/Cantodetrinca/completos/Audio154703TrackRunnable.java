/*
 * No-info path for an Audio154703 item. It takes the same steps as the listener's null branch, so
 * title and url come from the item and every tag field is empty.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154703TrackRunnable implements Runnable {
    Audio154703TrackRunnable(Audio154703 audioactivity, AudioItem audioitem) {
        super();
        activity = audioactivity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.title = item.title;
        activity.album = "";
        activity.artist = "";
        activity.genre = "";
        activity.comments = "";
        activity.url = item.path;
        activity.composeInfoText();
        // Set before resetInfoDialog and showDialog(2), as in the listener.
        activity.infoLoaded = true;
        activity.resetInfoDialog();
        activity.showDialog(2);
    }

    final Audio154703 activity;
    final AudioItem item;
}
