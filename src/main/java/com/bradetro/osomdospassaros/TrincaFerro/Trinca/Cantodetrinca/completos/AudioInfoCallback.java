/*
 * Fills the activity's info fields for a track and shows its info dialog. The title and
 * description come from the item, and artist, album and genre come from the loaded info, which may
 * be null. Comment is always cleared.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Callback for loaded track info.
 */
final class AudioInfoCallback implements TrackInfoListener {
    final Audio154689 activity;
    final AudioItem item;

    AudioInfoCallback(final Audio154689 audio154689, final AudioItem audioItem) {
        this.activity = audio154689;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        activity.finishTrackInfoRequest();

        activity.infoTitle = item.title;
        // A null info blanks artist, album and genre, so values from an earlier track never carry
        // over.
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }

        activity.infoComment = "";
        activity.infoDescription = item.description;

        activity.composeInfoText();

        activity.trackInfoShown = true;
        activity.resetInfoDialog();
        activity.showDialog(2);
    }
}
