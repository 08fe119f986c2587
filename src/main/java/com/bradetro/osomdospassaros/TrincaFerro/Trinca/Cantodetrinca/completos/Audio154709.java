package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154709 extends AudioActivity {
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean trackInfoShown;

    public Audio154709() {
        super("audio154709", Audio154709_PlaylistManager.class, Audio154709_PlaylistManager.getActionPrefix(),
                "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154709_files, R.array.audio154709_titles, R.array.audio154709_descriptions, R.array.audio154709_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154709_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154709_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154709_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new TrackInfoSuccessTask(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new TrackInfoFailureTask(this);
    }

    static void access$3300(Audio154709 owner, AudioItem item, TrackResult result) {
        owner.onTrackResult(item, result);
    }

    static void access$5300(Audio154709 owner) {
        owner.finishTrackInfoRequest();
    }

    static void access$5100(Audio154709 owner) {
        owner.composeInfoText(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoYear, owner.infoComment, owner.infoFileName);
    }

    static void access$5500(Audio154709 owner) {
        owner.resetInfoDialog();
    }
}
