/*
 * Copies looked-up info for one item into the activity's track fields, rebuilds the info text and
 * opens dialog 2. Title and description always come from the captured item; only artist, album and
 * genre depend on the info.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154711TrackInfoListener implements TrackInfoListener {
    final Audio154711 activity;
    final AudioItem item;

    Audio154711TrackInfoListener( final Audio154711 inCortes225, final AudioItem audioItem) {
        this.activity = inCortes225;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed first. When trackInfo is null, artist, album and genre become empty
     * strings, so no values remain from a previous track. trackInfoReady is set before dialog 2
     * opens.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Ends the pending info request before any field is rewritten.
        this.activity.finishTrackInfoRequest();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment never comes from lookup data, so it is blanked on every call.
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        // Reads all six fields just assigned, so it must stay after them.
        this.activity.composeInfoText();
        this.activity.trackInfoReady = true;
        this.activity.resetInfoDialog();
        this.activity.showDialog(2);
    }
}
