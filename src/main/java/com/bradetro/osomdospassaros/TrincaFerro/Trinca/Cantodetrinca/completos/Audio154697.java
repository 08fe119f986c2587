/*
 * Configures the Audio154697 sound-list screen for AudioActivity, whose helpers write shared
 * fields. Audio154697ResultCallback sets statusMessage, while Audio154697TrackInfoListener and
 * Audio154697TrackRunnable fill the info fields, call composeInfoText and set trackInfoShown
 * before showing dialog 2. The playlist lives in static state of Audio154697_PlaylistManager,
 * reached through getCurrentPlaylist and setCurrentPlaylist.
 */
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

    void composeInfoText() {
        // Order is title, artist, album, genre, comment, description; title and description come
        // from the item in both helpers, and only artist, album and genre can come from track
        // tags.
        composeInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
