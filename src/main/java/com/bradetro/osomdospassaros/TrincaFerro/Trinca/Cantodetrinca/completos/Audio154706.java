/*
 * Audio activity for the audio154706 set. Its factory overrides return helpers without the
 * activity number in their names: AudioResultCallback, AudioTrackInfoListener, ResetTrackInfoTask
 * and TrackInfoErrorTask, each given this activity. The playlist is kept through
 * Audio154706_PlaylistManager. composeInfoText forwards trackId, artist, album, genre, subtitle
 * and imageUrl in that order.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154706 extends AudioActivity {
    String errorMessage;
    String trackId;
    String artist;
    String album;
    String genre;
    String subtitle;
    String imageUrl;
    boolean trackInfoReady;

    public Audio154706() {
        super("audio154706", Audio154706_PlaylistManager.class, Audio154706_PlaylistManager.getPrefix(),
                "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154706_files, R.array.audio154706_titles, R.array.audio154706_descriptions, R.array.audio154706_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154706_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154706_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154706_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        // Each call makes a new callback bound to this activity and the given item.
        return new AudioResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioTrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new ResetTrackInfoTask(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        // A new task is built on each call; it takes only the activity, no item.
        return new TrackInfoErrorTask(this);
    }

    void composeInfoText() {
        composeInfoText(trackId, artist, album, genre, subtitle, imageUrl);
    }
}
