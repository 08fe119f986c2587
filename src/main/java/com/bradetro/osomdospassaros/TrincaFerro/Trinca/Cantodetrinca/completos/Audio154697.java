package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154697 extends AudioActivity {
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;

    public Audio154697() {
        super("audio154697", Audio154697_PlaylistManager.class, Audio154697_PlaylistManager.getPrefix(),
                "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154697_files, R.array.audio154697_titles, R.array.audio154697_descriptions, R.array.audio154697_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154697_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154697_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154697_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154697ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154697TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154697TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154697ToastRunnable(this);
    }

    static void access$3300(Audio154697 owner, AudioItem item, TrackResult result) {
        owner.onTrackResult(item, result);
    }

    static void access$5300(Audio154697 owner) {
        owner.finishTrackInfoRequest();
    }

    static void access$5100(Audio154697 owner) {
        owner.composeInfoText(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoDescription);
    }

    static void access$5500(Audio154697 owner) {
        owner.resetInfoDialog();
    }
}
