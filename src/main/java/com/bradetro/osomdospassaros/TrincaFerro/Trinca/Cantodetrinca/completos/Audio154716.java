/*
 * Configures AudioActivity for the audio154716 track set; its key prefix is getPrefsName from
 * Audio154716_PlaylistManager with a dot appended. The playlist is read and written through static
 * getLoadedPlaylist and setLoadedPlaylist calls on that manager. The info listener and the no-info
 * runnable fill the info fields and call composeInfoText before dialog 2 opens. The result
 * callback writes statusMessage.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154716 extends AudioActivity {
    String statusMessage;
    String infoTitle;
    String infoAuthor;
    String infoDescription;
    String infoDetails;
    String infoNotes;
    String infoFile;
    boolean showingInfo;

    public Audio154716() {
        super("audio154716", Audio154716_PlaylistManager.class, Audio154716_PlaylistManager.getPrefsName() + ".",
                "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154716_files, R.array.audio154716_titles, R.array.audio154716_descriptions, R.array.audio154716_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154716_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154716_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154716_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154716ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154716TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154716TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154716ToastRunnable(this);
    }

    void composeInfoText() {
        // By position, infoAuthor, infoDescription and infoDetails hold the artist, album and
        // genre set by the listener, and infoFile holds the item's file name.
        composeInfoText(infoTitle, infoAuthor, infoDescription, infoDetails, infoNotes, infoFile);
    }
}
