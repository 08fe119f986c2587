/*
 * Configures the Audio154700 sound-list screen by passing its name, playlist manager class,
 * prefixes and four string-array resources to AudioActivity. It also supplies the load-intent,
 * playlist and per-item callback factories the base class calls. The playlist is read and written
 * through static methods of Audio154700_PlaylistManager, so it is held outside the activity
 * instance. The factories return new objects bound to this activity and the given item.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154700 extends AudioActivity {
    String downloadError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;

    public Audio154700() {
        super("audio154700", Audio154700_PlaylistManager.class, Audio154700_PlaylistManager.getPrefix(),
                "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154700_files, R.array.audio154700_titles, R.array.audio154700_descriptions, R.array.audio154700_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154700_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154700_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154700_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154700ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154700TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154700TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154700ToastRunnable(this);
    }

    void composeInfoText() {
        // Order is title, artist, album, year, comment, description; downloadError and
        // trackInfoLoaded are not passed, and the fields must be set before this runs since it
        // reads them as they stand.
        composeInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }
}
