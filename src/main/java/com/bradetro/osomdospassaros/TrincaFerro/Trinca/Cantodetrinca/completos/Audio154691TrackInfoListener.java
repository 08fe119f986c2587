/*
 * Takes fetched track info for one AudioItem and fills Audio154691's track fields from it. It
 * closes dialog 3, ends the pending request, then rebuilds and shows dialog 2.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class Audio154691TrackInfoListener implements TrackInfoListener {
    Audio154691TrackInfoListener(final Audio154691 a, final AudioItem item) {
        outer = a;
        this.item = item;
    }

    final Audio154691 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.trackTitle = item.title;

        // A null result still opens the info dialog. Artist, album and year are left blank, and
        // only the title and location come from the item.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        outer.trackComment = "";

        outer.trackLocation = item.path;

        // All fields are set before composeInfoText, and trackInfoLoaded before showDialog(2).
        outer.composeInfoText();
        outer.trackInfoLoaded = true;
        outer.resetInfoDialog();
        outer.showDialog(2);
    }
}
