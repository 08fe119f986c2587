package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154717TrackRunnable implements Runnable {
    final Audio154717 this$0;
    final AudioItem    val$a;

    Audio154717TrackRunnable(Audio154717 this0, AudioItem item) {
        this$0 = this0;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio154717.dismissProgress(this$0);

        this$0.trackName = val$a.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.year = "";
        this$0.trackPath = val$a.path;
        Audio154717.updateTrackView(this$0);
        this$0.infoLoaded = true;
        Audio154717.updateMenu(this$0);
        this$0.showDialog(2);
    }
}
