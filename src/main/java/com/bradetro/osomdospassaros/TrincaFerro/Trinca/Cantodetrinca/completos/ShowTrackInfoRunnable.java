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
        Audio158747.access$5300(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audio158747.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio158747.access$5500(this$0);
        this$0.showDialog(2);
    }
}
