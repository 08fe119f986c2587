/*
 * Configures AudioActivity for the audio154714 track set and answers its factory calls with
 * Audio154714 callback classes bound to this activity. The playlist is kept through static
 * getLoadedPlaylist and setLoadedPlaylist calls on Audio154714_PlaylistManager. The info listener
 * or the no-info runnable fills the track fields, calls composeInfoText and shows dialog 2; the
 * toast runnable only reports failure. lastError is written by Audio154714ResultCallback for the
 * neutral and positive buttons.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154714 extends AudioActivity {
    String lastError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDuration;
    boolean showTrackInfo;

    public Audio154714() {
        super("audio154714", Audio154714_PlaylistManager.class, Audio154714_PlaylistManager.getActionPrefix(),
                "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154714_files, R.array.audio154714_titles, R.array.audio154714_descriptions, R.array.audio154714_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154714_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154714_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154714_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154714ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154714TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154714TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154714ToastRunnable(this);
    }

    void composeInfoText() {
        // trackDuration is passed last and is taken from the item in both fill paths.
        composeInfoText(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDuration);
    }
}
