package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * Same as AudioSourceInfoCallback with no track info: only the title and description are filled in.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio158747 this$0;

    ShowTrackInfoRunnable(Audio158747 activity, AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.finishTrackInfoRequest();
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        this$0.composeInfoText();
        this$0.showingTrackInfo = true;
        this$0.resetInfoDialog();
        this$0.showDialog(2);
    }
}
