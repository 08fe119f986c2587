/*
 * Configures the Audio154690 sound-list screen for AudioActivity and holds the state its helper
 * classes share. Audio154690ResultCallback writes enteredText, while Audio154690TrackInfoListener
 * and Audio154690TrackRunnable fill the six track fields, call composeInfoText and set
 * trackInfoLoaded before showing dialog 2. The fields are package-private because those classes
 * write them directly. The playlist is held in static state of Audio154690_PlaylistManager.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154690 extends AudioActivity {
    String enteredText;
    String trackFileName;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackLocation;
    boolean trackInfoLoaded;

    public Audio154690() {
        super("audio154690", Audio154690_PlaylistManager.class, Audio154690_PlaylistManager.getActionPrefix(),
                "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154690_files, R.array.audio154690_titles, R.array.audio154690_descriptions, R.array.audio154690_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154690_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154690_PlaylistManager.getPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154690_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154690ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154690TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154690TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154690ToastRunnable(this);
    }

    /**
     * Argument order is file name, title, artist, album, comment, location; on the no-tag paths
     * the middle four are empty strings, for example ("a.mp3", "", "", "", "", path).
     */
    void composeInfoText() {
        composeInfoText(trackFileName, trackTitle, trackArtist, trackAlbum, trackComment, trackLocation);
    }
}
