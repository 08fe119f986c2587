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
        Audio154703.resetTrackInfoRequest(activity);
        activity.title = item.title;
        activity.album = "";
        activity.artist = "";
        activity.genre = "";
        activity.comments = "";
        activity.url = item.path;
        Audio154703.prepareTrackDialog(activity);
        activity.infoLoaded = true;
        Audio154703.updateTrackViews(activity);
        activity.showDialog(2);
    }

    final Audio154703 activity;
    final AudioItem item;
}
