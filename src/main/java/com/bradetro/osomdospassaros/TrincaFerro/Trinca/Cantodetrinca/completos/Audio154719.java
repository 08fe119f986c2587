/*
 * Configures AudioActivity for the audio154719 track set, passing the tag,
 * Audio154719_PlaylistManager, its getPrefix value, an extra-key prefix and four resource arrays.
 * Playlist access forwards to static getCurrentPlaylist and setCurrentPlaylist calls on that
 * manager. The factory overrides return TrackItemCallback, TrackItemInfoCallback,
 * ResetTrackRunnable and TrackItemErrorRunnable, each built with this activity and, where asked,
 * the item.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154719 extends AudioActivity {
    String trackInfoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackDialogRequested;

    public Audio154719() {
        super("audio154719", Audio154719_PlaylistManager.class, Audio154719_PlaylistManager.getPrefix(),
                "com.studioexample.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154719_files, R.array.audio154719_titles, R.array.audio154719_descriptions, R.array.audio154719_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154719_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154719_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154719_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new TrackItemCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackItemInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new ResetTrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new TrackItemErrorRunnable(this);
    }

    void composeInfoText() {
        // Passes the six track fields by position with trackPath last, so callers must set them
        // first.
        composeInfoText(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }
}
