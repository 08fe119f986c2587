package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154717TrackInfoListener implements TrackInfoListener {
    final Audio154717 this$0;
    final AudioItem    val$a;

    Audio154717TrackInfoListener(Audio154717 this0, AudioItem item) {
        this$0 = this0;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 and the progress display are removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio154717.dismissProgress(this$0);

        this$0.trackName = val$a.title;
        // A null info clears the fields, so no values from the previous track remain.
        if (info != null) {
            this$0.artist = info.artist;
            this$0.album = info.album;
            this$0.genre = info.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        // The year is always cleared, whether or not info is present.
        this$0.year = "";
        this$0.trackPath = val$a.path;

        Audio154717.updateTrackView(this$0);
        // Set before updateMenu runs.
        this$0.infoLoaded = true;
        Audio154717.updateMenu(this$0);

        this$0.showDialog(2);
    }
}
