/*
 * Binds the shared list screen to the playlist "audio158747" and its manager. Each override
 * forwards playlist access and load intents to the manager's static members, or builds one of this
 * screen's four helpers: track dialog answer, metadata result, missing file and read failure.
 * composeInfoText reads six of the fields below.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio158747 extends AudioActivity {
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;

    public Audio158747() {
        // The action prefix is used exactly as returned. AudioActivity appends
        // "broadcast.PLAYLIST_LOADED" and the other names directly to it.
        super("audio158747", Audio158747_PlaylistManager.class, Audio158747_PlaylistManager.getActionPrefix(),
                "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio158747_files, R.array.audio158747_titles, R.array.audio158747_descriptions, R.array.audio158747_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio158747_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio158747_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio158747_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new AudioSourceCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioSourceInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new AudioSourceErrorRunnable(this);
    }

    void composeInfoText() {
        // Lines come out in the order title, artist, album, year, comment, description. Null or
        // empty fields are dropped.
        composeInfoText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}
