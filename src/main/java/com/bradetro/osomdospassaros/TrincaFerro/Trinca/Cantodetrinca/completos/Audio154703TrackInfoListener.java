/*
 * Track-info callback for an Audio154703 item. It closes dialog 3, finishes the request, fills
 * title and url from the item and album, artist and genre from the info, then composes the text
 * and opens dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154703TrackInfoListener implements TrackInfoListener {
    Audio154703TrackInfoListener(Audio154703 audioactivity, AudioItem audioitem) {
        super();
        activity = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        // Finished before any field is written.
        activity.finishTrackInfoRequest();
        activity.title = item.title;
        // A null result clears album, artist and genre to empty strings so values from an earlier
        // track are not shown.
        if (trackinfo != null) {
            activity.album = trackinfo.album;
            activity.artist = trackinfo.artist;
            activity.genre = trackinfo.genre;
        } else {
            activity.album = "";
            activity.artist = "";
            activity.genre = "";
        }
        // Comments are always cleared.
        activity.comments = "";
        // The url field receives the item's path.
        activity.url = item.path;
        activity.composeInfoText();
        // infoLoaded is set only after the dialog fields are prepared, and before the views update
        // and dialog 2 is shown.
        activity.infoLoaded = true;
        activity.resetInfoDialog();
        activity.showDialog(2);
    }

    final Audio154703 activity;
    final AudioItem item;
}
