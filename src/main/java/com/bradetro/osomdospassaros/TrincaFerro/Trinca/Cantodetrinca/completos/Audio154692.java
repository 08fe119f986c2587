/*
 * Configures the Audio154692 sound-list screen for AudioActivity and holds the state its helpers
 * share. Audio154692ResultCallback writes dialogResult, while Audio154692TrackInfoListener and
 * Audio154692TrackRunnable set the six track fields, call composeInfoText, set
 * trackDialogRequested and then show dialog 2. The playlist is kept in static state of
 * Audio154692_PlaylistManager.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154692 extends AudioActivity {
    String dialogResult;
    String trackFileName;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    /**
     * Set to true by both the listener and the runnable before dialog 2 is requested.
     */
    boolean trackDialogRequested;

    public Audio154692() {
        super("audio154692", Audio154692_PlaylistManager.class, Audio154692_PlaylistManager.getActionPrefix(),
                "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154692_files, R.array.audio154692_titles, R.array.audio154692_descriptions, R.array.audio154692_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154692_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154692_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154692_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154692ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154692TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154692TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154692ToastRunnable(this);
    }

    void composeInfoText() {
        // Order is file name, title, artist, album, comment, description; trackDescription comes
        // from the item's description on both the tag and no-tag paths.
        composeInfoText(trackFileName, trackTitle, trackArtist, trackAlbum, trackComment, trackDescription);
    }
}
