/*
 * Receives the track-info lookup result for one AudioItem of Audio158747 and moves it into the
 * activity's info fields, then shows dialog 2; AudioSourceErrorRunnable handles failure.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class AudioSourceInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio158747 activity;

    AudioSourceInfoCallback(Audio158747 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Removes dialog 3, fills in the info fields, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // The pending request is ended before any field changes.
        activity.finishTrackInfoRequest();
        activity.infoTitle = item.title;
        // A null trackinfo blanks artist, album and year, so values left from an earlier item are
        // never shown.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Cleared on every result, so a comment typed for an earlier track does not carry over.
        activity.infoComment = "";
        // The description always comes from the item, because TrackInfo has no description.
        activity.infoDescription = item.description;
        activity.composeInfoText();
        // Set before the reset and showDialog(2), so dialog 2 opens on the new values.
        activity.showingTrackInfo = true;
        activity.resetInfoDialog();
        activity.showDialog(2);
    }
}
