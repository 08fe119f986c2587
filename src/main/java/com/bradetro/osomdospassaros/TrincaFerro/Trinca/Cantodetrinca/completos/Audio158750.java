/*
 * Binds the shared list screen to the playlist "audio158750" and its manager. Each override
 * forwards playlist access and load intents to the manager's static members, or builds this
 * screen's four helpers. The helpers fill the edit fields and set editPending. composeInfoText
 * turns six of those fields into the info dialog's text.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio158750 extends AudioActivity {
    String selectedTag;
    String editPath;
    String editTitle;
    String editArtist;
    String editAlbum;
    String editComment;
    String editLabel;
    boolean editPending;

    public Audio158750() {
        // The prefix is passed unchanged. AudioActivity appends "broadcast.PLAYLIST_LOADED" and
        // the other action names straight to it.
        super("audio158750", Audio158750_PlaylistManager.class, Audio158750_PlaylistManager.getPrefix(),
                "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio158750_files, R.array.audio158750_titles, R.array.audio158750_descriptions, R.array.audio158750_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio158750_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio158750_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio158750_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio158750ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio158750TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio158750TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio158750ToastRunnable(this);
    }

    void composeInfoText() {
        // Path comes first, then title, artist, album, comment and label. With no metadata, title,
        // artist, album and comment are all empty, so the text is just the path and the item's
        // description on two lines.
        composeInfoText(editPath, editTitle, editArtist, editAlbum, editComment, editLabel);
    }
}
