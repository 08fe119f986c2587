/*
 * Configures AudioActivity for the audio154713 track set: the constructor passes the tag,
 * Audio154713_PlaylistManager, its action prefix, an extra-key prefix and four resource arrays.
 * The playlist is read and written through static getLoadedPlaylist and setLoadedPlaylist calls on
 * that manager. Audio154713TrackInfoListener or Audio154713TrackRunnable fill the dialog fields
 * and call composeInfoText before showing dialog 2. Audio154713ToastRunnable only reports failure.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154713 extends AudioActivity {
    String lastErrorMessage;
    String dialogTitle;
    String dialogPrimaryInfo;
    String dialogSecondaryInfo;
    String dialogExtraInfo;
    String dialogNote;
    String dialogPath;
    boolean trackDialogShown;

    public Audio154713() {
        super("audio154713", Audio154713_PlaylistManager.class, Audio154713_PlaylistManager.getActionPrefix(),
                "com.exampleauthor.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154713_files, R.array.audio154713_titles, R.array.audio154713_descriptions, R.array.audio154713_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154713_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154713_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154713_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154713ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154713TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154713TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154713ToastRunnable(this);
    }

    void composeInfoText() {
        // By position, dialogPrimaryInfo, dialogSecondaryInfo and dialogExtraInfo carry the
        // artist, album and genre set by the listener, and dialogPath carries the item's path.
        composeInfoText(dialogTitle, dialogPrimaryInfo, dialogSecondaryInfo, dialogExtraInfo, dialogNote, dialogPath);
    }
}
