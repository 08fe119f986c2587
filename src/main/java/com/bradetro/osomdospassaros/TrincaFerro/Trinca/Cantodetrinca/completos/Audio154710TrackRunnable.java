package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Shows dialog 2 with only the item's title and location filled in. resetInfoDialog runs
 * after the fields are set, as in the listener.
 */
final class Audio154710TrackRunnable implements Runnable {
    final Audio154710 outer;
    final AudioItem item;

    Audio154710TrackRunnable(Audio154710 audio154710, AudioItem audioitem) {
        outer = audio154710;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.infoTitle = item.title;
        outer.infoName = "";
        outer.infoSummary = "";
        outer.infoNotes = "";
        outer.infoComment = "";
        outer.infoLocation = item.path;
        outer.composeInfoText();
        outer.trackInfoShown = true;
        outer.resetInfoDialog();
        outer.showDialog(2);
    }
}
