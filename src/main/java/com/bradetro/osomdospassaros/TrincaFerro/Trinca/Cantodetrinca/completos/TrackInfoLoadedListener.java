/*
 * Callback that fills Audio158740's track fields when track info arrives: title and file name come
 * from the AudioItem, artist, album and genre from the TrackInfo, and the comment is always blank;
 * it then rebuilds the text and shows dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio158740 outer;
    final AudioItem item;

    TrackInfoLoadedListener(Audio158740 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        this.outer.trackTitle = this.item.title;
        // A null result leaves artist, album and genre empty, which gives the same display as
        // ShowTrackWithoutInfo.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackFile = this.item.fileName;
        this.outer.composeInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.resetInfoDialog();
        this.outer.showDialog(2);
    }
}
