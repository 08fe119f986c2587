/*
 * Audio activity for the audio154703 set. Its action prefix is the manager's preference name with
 * a dot appended, and the playlist is kept through Audio154703_PlaylistManager. The factory
 * overrides bind the Audio154703 helpers to this activity. Those helpers fill title, album,
 * artist, genre, comments and url, which composeInfoText passes on in that order.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154703 extends AudioActivity {
    String errorMessage;
    String title;
    String album;
    String artist;
    String genre;
    String comments;
    String url;
    /**
     * Set true by both helpers before dialog 2 is shown.
     */
    boolean infoLoaded;

    public Audio154703() {
        // Example: a preference name of prefs gives the prefix prefs. with the dot as its last
        // character.
        super("audio154703", Audio154703_PlaylistManager.class, Audio154703_PlaylistManager.getPrefsName() + ".",
                "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154703_files, R.array.audio154703_titles, R.array.audio154703_descriptions, R.array.audio154703_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154703_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154703_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154703_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154703ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154703TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154703TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154703ToastRunnable(this);
    }

    void composeInfoText() {
        composeInfoText(title, album, artist, genre, comments, url);
    }
}
