/*
 * Configures AudioActivity for the audio158740 track set and supplies the objects it builds on
 * demand. Playlist access goes through static getLoadedPlaylist and setLoadedPlaylist calls on
 * Audio158740_PlaylistManager. The factory overrides return TrackResultCallback,
 * TrackInfoLoadedListener, ShowTrackWithoutInfo and ShowTrackInfoError, each created with this
 * activity and, where asked, the item.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio158740 extends AudioActivity {
    String dialogText;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackFile;
    boolean showingTrackInfo;

    public Audio158740() {
        // The value from getActionPrefix is used without an appended dot.
        super("audio158740", Audio158740_PlaylistManager.class, Audio158740_PlaylistManager.getActionPrefix(),
                "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio158740_files, R.array.audio158740_titles, R.array.audio158740_descriptions, R.array.audio158740_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio158740_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio158740_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio158740_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new TrackResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new ShowTrackWithoutInfo(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new ShowTrackInfoError(this);
    }

    void composeInfoText() {
        // Passes the six track fields by position with trackFile last, so they must be set before
        // this call.
        composeInfoText(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackFile);
    }
}
