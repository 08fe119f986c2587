/*
 * Audio activity for the audio154709 set. Its playlist is kept as the manager's last playlist,
 * through getLastPlaylist and setLastPlaylist on Audio154709_PlaylistManager. The factory
 * overrides return TrackLoadCallback, TrackInfoCallback, TrackInfoSuccessTask and
 * TrackInfoFailureTask, each bound to this activity. composeInfoText forwards title, artist,
 * album, year, comment and file name in that order.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154709 extends AudioActivity {
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean trackInfoShown;

    public Audio154709() {
        super("audio154709", Audio154709_PlaylistManager.class, Audio154709_PlaylistManager.getActionPrefix(),
                "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154709_files, R.array.audio154709_titles, R.array.audio154709_descriptions, R.array.audio154709_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154709_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154709_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154709_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        // Returned from createNoInfoRunnable, the slot the other activities fill with their
        // no-info runnable.
        return new TrackInfoSuccessTask(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        // Returned from createToastRunnable; it takes only the activity.
        return new TrackInfoFailureTask(this);
    }

    void composeInfoText() {
        composeInfoText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFileName);
    }
}
