/*
 * Configures AudioActivity for the audio154717 track set, using the key prefix from
 * getPackagePrefix as is. Playlist access forwards to static getCurrentPlaylist and
 * setCurrentPlaylist calls on Audio154717_PlaylistManager. Audio154717TrackInfoListener or
 * Audio154717TrackRunnable fill the six track fields, call composeInfoText and open dialog 2.
 * errorMessage is written only by Audio154717ResultCallback.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154717 extends AudioActivity {
    String errorMessage;
    String trackName;
    String artist;
    String album;
    String genre;
    String year;
    String trackPath;
    /**
     * Set to true by both fill paths just before resetInfoDialog; the toast path leaves it alone.
     */
    boolean infoLoaded;

    public Audio154717() {
        super("audio154717", Audio154717_PlaylistManager.class, Audio154717_PlaylistManager.getPackagePrefix(),
                "com.samplecoder.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154717_files, R.array.audio154717_titles, R.array.audio154717_descriptions, R.array.audio154717_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154717_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154717_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154717_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154717ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154717TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154717TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154717ToastRunnable(this);
    }

    void composeInfoText() {
        // year is always cleared by both fill paths, so the fifth value reaches composeInfoText
        // empty.
        composeInfoText(trackName, artist, album, genre, year, trackPath);
    }
}
