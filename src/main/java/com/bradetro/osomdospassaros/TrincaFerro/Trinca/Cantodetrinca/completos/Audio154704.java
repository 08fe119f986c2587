/*
 * Audio activity for the audio154704 set, wired like the others through AudioActivity and
 * Audio154704_PlaylistManager. Its helpers collect a track's file name, title, artist, album,
 * comment and track type into the pending fields and show ADD_CONFIRM_DIALOG.
 * TRACK_INFO_PENDING_DIALOG is the dialog they remove. composeInfoText forwards the pending fields
 * in that order.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154704 extends AudioActivity {
    String errorTrack;
    String pendingFile;
    String pendingTitle;
    String pendingArtist;
    String pendingAlbum;
    String pendingComment;
    String pendingTrackType;
    /**
     * Set true by both helpers right before ADD_CONFIRM_DIALOG is shown.
     */
    boolean confirmingAdd;

    public Audio154704() {
        super("audio154704", Audio154704_PlaylistManager.class, Audio154704_PlaylistManager.getPackagePrefix(),
                "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154704_files, R.array.audio154704_titles, R.array.audio154704_descriptions, R.array.audio154704_track_types);
        // Assigned after super() returns, so these replace any value set during the base
        // constructor.
        progressDialogId = R.id.TRACK_INFO_PENDING_DIALOG;
        infoDialogId = R.id.ADD_CONFIRM_DIALOG;
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154704_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154704_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154704_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154704ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154704TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154704TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154704ToastRunnable(this);
    }

    void composeInfoText() {
        composeInfoText(pendingFile, pendingTitle, pendingArtist, pendingAlbum, pendingComment, pendingTrackType);
    }
}
