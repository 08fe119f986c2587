/*
 * Turns a track info answer for one item into Audio154697's info fields. It closes dialog 3, ends
 * the request, and takes title and description from the item and artist, album and genre from info
 * when present. It then composes the text and opens dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154697TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio154697 activity;

    Audio154697TrackInfoListener(Audio154697 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoRequest();
        // Title is taken from the item even when info is non-null, so info.title is never used; a
        // null info gives composeInfoText (item.title, "", "", "", "", item.description).
        this.activity.infoTitle = this.item.title;
        // A null info blanks artist, album and genre so nothing from a previous track stays shown.
        if(info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }

        // The comment is always blank, and title and description come from the item, not from
        // info.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.composeInfoText();
        // trackInfoShown is set before showDialog(2).
        this.activity.trackInfoShown = true;
        this.activity.resetInfoDialog();
        this.activity.showDialog(2);
    }
}
