package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

final class AudioSourceInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio158747 this$0;

    AudioSourceInfoCallback(Audio158747 activity, AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    /**
     * Removes dialog 3, fills in the info fields, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.finishTrackInfoRequest();
        this$0.infoTitle = item.title;
        // A null trackinfo blanks artist, album and year, so values left from an earlier item are
        // never shown.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        this$0.composeInfoText();
        this$0.showingTrackInfo = true;
        this$0.resetInfoDialog();
        this$0.showDialog(2);
    }
}
