/*
 * Audio activity for the audio154702 set, built on AudioActivity with its own name, playlist
 * manager prefix and resource arrays. The playlist is read and written through
 * Audio154702_PlaylistManager, and each factory override returns the Audio154702 helper bound to
 * this activity and item. Unlike Audio154701, its dialog fields use the item's file name and path
 * rather than its title and description.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154702 extends AudioActivity {
    /**
     * Filled by the result callback's onError, from the neutral or positive button only.
     */
    String enteredText;
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoPath;
    /**
     * Set to true by both helpers just before dialog 2 opens.
     */
    boolean infoDialogOpen;

    public Audio154702() {
        super("audio154702", Audio154702_PlaylistManager.class, Audio154702_PlaylistManager.getPrefix(),
                "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154702_files, R.array.audio154702_titles, R.array.audio154702_descriptions, R.array.audio154702_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154702_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154702_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154702_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154702ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154702TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154702TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154702ToastRunnable(this);
    }

    void composeInfoText() {
        composeInfoText(infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoPath);
    }
}
