/*
 * Audio activity for the audio154707 set, built on AudioActivity with its name, playlist manager
 * class, prefixes and four resource arrays. newLoadIntent on Audio154707_PlaylistManager builds
 * the load intent, and the current playlist is read and stored there too. Its factory overrides
 * return AudioItem-named helpers bound to this activity. composeInfoText passes title, artist,
 * album, year, genre and description to the base overload in that order.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154707 extends AudioActivity {
    String lastComment;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackDescription;
    boolean showTrackInfo;

    public Audio154707() {
        super("audio154707", Audio154707_PlaylistManager.class, Audio154707_PlaylistManager.getPreferencesPrefix(),
                "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154707_files, R.array.audio154707_titles, R.array.audio154707_descriptions, R.array.audio154707_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154707_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154707_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154707_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new AudioItemResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioItemTrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        // Used for the no-info case; the runnable receives this activity and the item.
        return new AudioItemSetupRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new AudioItemErrorRunnable(this);
    }

    void composeInfoText() {
        composeInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackGenre, trackDescription);
    }
}
