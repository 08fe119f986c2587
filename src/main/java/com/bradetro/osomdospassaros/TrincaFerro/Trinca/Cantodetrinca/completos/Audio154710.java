/*
 * Audio activity for the audio154710 set, passing its name, playlist manager class, name prefix,
 * extra prefix and four resource arrays to AudioActivity. The playlist is read and stored through
 * getPlaylist and setPlaylist on Audio154710_PlaylistManager. Each factory override returns a new
 * Audio154710 helper bound to this activity and, where one is given, the item. composeInfoText
 * forwards infoTitle, infoName, infoSummary, infoNotes, infoComment and infoLocation in that
 * order.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154710 extends AudioActivity {
    String lastMessage;
    String infoTitle;
    String infoName;
    String infoSummary;
    String infoNotes;
    String infoComment;
    String infoLocation;
    /**
     * Starts false as a field default; nothing in this class sets it.
     */
    boolean trackInfoShown;

    public Audio154710() {
        super("audio154710", Audio154710_PlaylistManager.class, Audio154710_PlaylistManager.getNamePrefix(),
                "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154710_files, R.array.audio154710_titles, R.array.audio154710_descriptions, R.array.audio154710_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154710_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154710_PlaylistManager.getPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154710_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new Audio154710ResultCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio154710TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio154710TrackRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audio154710ToastRunnable(this);
    }

    void composeInfoText() {
        composeInfoText(infoTitle, infoName, infoSummary, infoNotes, infoComment, infoLocation);
    }
}
