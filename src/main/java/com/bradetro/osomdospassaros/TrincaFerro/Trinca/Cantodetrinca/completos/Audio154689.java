/*
 * Configures one sound-list screen by passing its name, playlist manager class, action prefix,
 * extra-key prefix and four string-array resources to the AudioActivity constructor. It also
 * supplies the hooks that base class calls for load intents, the playlist and per-item callbacks.
 * The playlist is read and written through static methods of Audio154689_PlaylistManager, so it is
 * held outside the activity and is the same for every instance. Each factory returns a new object
 * bound to this activity and the given item.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154689 extends AudioActivity {
    String failedFile;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;

    public Audio154689() {
        super("audio154689", Audio154689_PlaylistManager.class, Audio154689_PlaylistManager.getActionPrefix(),
                "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154689_files, R.array.audio154689_titles, R.array.audio154689_descriptions, R.array.audio154689_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154689_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154689_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154689_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new AudioItemListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new AudioInfoRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new ToastErrorRunnable(this);
    }

    /**
     * Hands the six info fields, in this order, to the inherited six-argument composeInfoText,
     * using whatever values they hold at the call; failedFile and trackInfoShown are not passed.
     */
    void composeInfoText() {
        composeInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
