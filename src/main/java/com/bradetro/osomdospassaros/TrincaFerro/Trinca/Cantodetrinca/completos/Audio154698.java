/*
 * Configures the Audio154698 sound-list screen for AudioActivity and shares state with its
 * helpers. Audio154698ResultCallback writes lastInput, while Audio154698TrackInfoListener and
 * Audio154698TrackRunnable fill the track fields, call composeInfoText and set trackInfoLoaded
 * before showing dialog 2. Load intents come from buildLoadIntent and the playlist from static
 * state of Audio154698_PlaylistManager.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154698 extends AudioActivity {
    String lastInput;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackFile;
    boolean trackInfoLoaded;

    public Audio154698() {
        super("audio154698", Audio154698_PlaylistManager.class, Audio154698_PlaylistManager.getPrefix(),
                "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154698_files, R.array.audio154698_titles, R.array.audio154698_descriptions, R.array.audio154698_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154698_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154698_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154698_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154698ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154698TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154698TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154698ToastRunnable(this);
    }

    void composeInfoText() {
        // Order is title, artist, album, genre, comment, file; title and file come from the item,
        // so for a null trackinfo the call is (item.title, "", "", "", "", item.fileName).
        composeInfoText(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackFile);
    }
}
