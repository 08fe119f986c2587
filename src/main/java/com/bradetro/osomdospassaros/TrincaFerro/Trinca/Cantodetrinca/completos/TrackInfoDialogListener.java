package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

// Receives track information, fills in the activity's info fields and
// shows the information dialog.
final class TrackInfoDialogListener implements TrackInfoListener
{

    final Audio154712 activity;
    final AudioItem item;

    // Called when track information is ready for the UI
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.itemTitle = item.title;
        // Without track info, artist, album and year are cleared, so nothing from an earlier track
        // is shown.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment is always cleared, whatever track info arrived.
        activity.infoComment = "";
        activity.itemDuration = item.duration;
        activity.composeInfoText();
        // infoReady is set before showDialog(2) so the dialog finds the fields filled.
        activity.infoReady = true;
        activity.resetInfoDialog();
        activity.showDialog(2);
    }

    TrackInfoDialogListener(Audio154712 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
