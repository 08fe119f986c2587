/*
 * Runnable that shows dialog 2 for an item from its title and file name alone: it ends the track
 * info request, blanks artist, album, genre and comment, rebuilds the info text and resets the
 * dialog before showing it.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class ShowTrackWithoutInfo implements Runnable {
    final Audio158740 outer;
    final AudioItem item;

    ShowTrackWithoutInfo(Audio158740 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    public final void run() {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackFile = this.item.fileName;
        this.outer.composeInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.resetInfoDialog();
        this.outer.showDialog(2);
    }
}
