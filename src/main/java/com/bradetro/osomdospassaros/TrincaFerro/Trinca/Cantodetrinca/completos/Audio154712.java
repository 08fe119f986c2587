/*
 * Configures AudioActivity for the audio154712 track set and supplies the objects it asks for
 * through its factory overrides. Playlist reads and writes forward to static methods of
 * Audio154712_PlaylistManager, and the action prefix comes straight from getActionPrefix with no
 * dot appended. The result callback, info listener, no-info runnable and error runnable are
 * TrackCallbackListener, TrackInfoDialogListener, TrackInfoUpdateRunnable and
 * TrackInfoErrorRunnable, each built with this activity and, where needed, the item.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Intent;

public class Audio154712 extends AudioActivity {
    String selectedPath;
    String itemTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String itemDuration;
    boolean infoReady;

    public Audio154712() {
        super("audio154712", Audio154712_PlaylistManager.class, Audio154712_PlaylistManager.getActionPrefix(),
                "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.",
                R.array.audio154712_files, R.array.audio154712_titles, R.array.audio154712_descriptions, R.array.audio154712_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154712_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    Playlist getPlaylist() {
        return Audio154712_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio154712_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Dialogs.ResultCallback createResultCallback(AudioItem item) {
        return new TrackCallbackListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new TrackInfoUpdateRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    void composeInfoText() {
        // composeInfoText takes its values by position: infoYear goes fourth and itemDuration
        // sixth.
        composeInfoText(itemTitle, infoArtist, infoAlbum, infoYear, infoComment, itemDuration);
    }
}
