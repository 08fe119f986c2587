/*
 * Configures the shared AudioActivity for one track set: the constructor hands it a tag, the
 * playlist manager class, two key prefixes and four resource arrays, and the overrides answer its
 * factory calls. getPlaylist and setPlaylist forward to static methods of
 * Audio154711_PlaylistManager rather than keeping a field here. The track fields below are filled
 * by Audio154711TrackInfoListener or Audio154711TrackRunnable and read together by
 * composeInfoText, after which dialog 2 is shown.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154711 extends AudioActivity {
    /**
     * Holds the message from the last onError call that used the neutral or positive button.
     */
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    public Audio154711() {
        super("audio154711", Audio154711_PlaylistManager.class, Audio154711_PlaylistManager.getPreferenceName() + ".",
                "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154711_files, R.array.audio154711_titles, R.array.audio154711_descriptions, R.array.audio154711_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154711_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154711_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154711_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154711ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154711TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154711TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154711ToastRunnable(this);
    }

    void composeInfoText() {
        composeInfoText(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }
}
