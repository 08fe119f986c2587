/*
 * Configures the Audio154699 sound-list screen for AudioActivity and holds the state its helpers
 * share. Audio154699ResultCallback writes trackInfoError, while Audio154699TrackInfoListener and
 * Audio154699TrackRunnable fill the track fields, call composeInfoText and set showingTrackInfo
 * before dialog 2 is shown. The playlist is kept in static state of Audio154699_PlaylistManager.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154699 extends AudioActivity {
    /**
     * Written by Audio154699ResultCallback.onError with the dialog text for the neutral or
     * positive button; composeInfoText does not pass it.
     */
    String trackInfoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackFile;
    boolean showingTrackInfo;

    public Audio154699() {
        super("audio154699", Audio154699_PlaylistManager.class, Audio154699_PlaylistManager.getActionPrefix(),
                "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154699_files, R.array.audio154699_titles, R.array.audio154699_descriptions, R.array.audio154699_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154699_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154699_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154699_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154699ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154699TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154699TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154699ToastRunnable(this);
    }

    void composeInfoText() {
        // Order is title, artist, album, year, comment, file; with tags present, only artist,
        // album and year come from trackinfo.
        composeInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackFile);
    }
}
