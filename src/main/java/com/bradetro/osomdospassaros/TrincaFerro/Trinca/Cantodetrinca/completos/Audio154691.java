/*
 * Configures the Audio154691 sound-list screen for AudioActivity and provides its load-intent,
 * playlist and callback factories; the playlist itself is held in static state of
 * Audio154691_PlaylistManager. Unlike the other screens here, its action prefix is built from the
 * manager's preferences name. The helpers returned by the factories fill the track fields, which
 * composeInfoText then passes on as one set.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154691 extends AudioActivity {
    String statusText;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackLocation;
    boolean trackInfoLoaded;

    public Audio154691() {
        // The prefix is the preferences name with a dot appended, so a name p gives p. as the
        // prefix the base class receives.
        super("audio154691", Audio154691_PlaylistManager.class, Audio154691_PlaylistManager.getPreferencesName() + ".",
                "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154691_files, R.array.audio154691_titles, R.array.audio154691_descriptions, R.array.audio154691_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154691_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154691_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154691_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154691ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154691TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154691TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154691ToastRunnable(this);
    }

    void composeInfoText() {
        // Order is title, artist, album, year, comment, location; statusText and trackInfoLoaded
        // are not passed.
        composeInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackLocation);
    }
}
