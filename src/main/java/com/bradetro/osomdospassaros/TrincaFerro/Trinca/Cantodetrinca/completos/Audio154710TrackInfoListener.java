/*
 * Handles the track info for one AudioItem: it removes dialog 3, ends the pending request, fills
 * the owner's info fields, composes the text, then resets and shows dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154710TrackInfoListener implements TrackInfoListener {
    final Audio154710 outer;
    final AudioItem item;

    Audio154710TrackInfoListener(Audio154710 audio154710, AudioItem audioitem) {
        outer = audio154710;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.infoTitle = item.title;
        // A null result still shows the dialog; only the title and path come from the item, and
        // the other fields are left empty.
        if (trackinfo == null) {
            outer.infoName = "";
            outer.infoSummary = "";
            outer.infoNotes = "";
            outer.infoComment = "";
            outer.infoLocation = item.path;
            // composeInfoText runs after all info fields are set, and before the dialog is prepared
            // and shown.
            outer.composeInfoText();
            outer.trackInfoShown = true;
            outer.resetInfoDialog();
            outer.showDialog(2);
            return;
        } else {
            // Artist, album and genre fill the name, summary and notes fields; the comment field
            // is empty in both branches.
            outer.infoName = trackinfo.artist;
            outer.infoSummary = trackinfo.album;
            outer.infoNotes = trackinfo.genre;
            outer.infoComment = "";
            outer.infoLocation = item.path;
            outer.composeInfoText();
            outer.trackInfoShown = true;
            outer.resetInfoDialog();
            outer.showDialog(2);
            return;
        }
    }
}
