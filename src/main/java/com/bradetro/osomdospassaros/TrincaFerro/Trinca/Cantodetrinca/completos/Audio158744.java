/*
 * Binds the shared list screen to the playlist "audio158744" and its own manager. Each override
 * forwards playlist access and load intents to the manager's static members, or builds one of the
 * four helpers for this screen. The helpers fill the fields below on the UI thread.
 * composeInfoText then turns six of those fields into the info dialog's text.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio158744 extends AudioActivity {
    String errorMessage;
    String itemTitle;
    String artist;
    String album;
    String genre;
    String comment;
    String itemUri;
    boolean infoReady;

    public Audio158744() {
        // The manager's prefs name gets a trailing "." here, so AudioActivity's concatenation
        // yields actions such as that name followed by ".broadcast.PLAYLIST_LOADED".
        super("audio158744", Audio158744_PlaylistManager.class, Audio158744_PlaylistManager.getPrefsName() + ".",
                "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio158744_files, R.array.audio158744_titles, R.array.audio158744_descriptions, R.array.audio158744_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio158744_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio158744_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio158744_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio158744ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio158744TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio158744TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio158744ToastRunnable(this);
    }

    void composeInfoText() {
        // Argument order is line order: title, artist, album, genre, comment, then uri. Null or
        // empty ones are skipped.
        composeInfoText(itemTitle, artist, album, genre, comment, itemUri);
    }
}
