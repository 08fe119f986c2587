/*
 * Audio activity for the audio154701 set. It passes its name, playlist manager class, prefixes and
 * four resource arrays to AudioActivity, and plugs in its own helpers through the factory
 * overrides. Playlist state goes through class-level calls on Audio154701_PlaylistManager, not
 * through fields of the activity. The helpers write the info fields below, and composeInfoText
 * then hands those six fields to the base overload.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154701 extends AudioActivity {
    /**
     * Set by Audio154701ResultCallback.onError, for the neutral and positive buttons only.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set to true by both the track-info listener and the no-info runnable just before dialog 2 is
     * shown.
     */
    boolean showingTrackInfo;

    public Audio154701() {
        super("audio154701", Audio154701_PlaylistManager.class, Audio154701_PlaylistManager.getActionPrefix(),
                "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154701_files, R.array.audio154701_titles, R.array.audio154701_descriptions, R.array.audio154701_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154701_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154701_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154701_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154701ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154701TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154701TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154701ToastRunnable(this);
    }

    void composeInfoText() {
        composeInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
