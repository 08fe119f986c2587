/*
 * Base list screen for the AudioNNNNNN activities. Subclasses supply the playlist slot, the load
 * intent and four helper factories. On create it listens for its manager's local broadcasts and
 * asks the manager to load the saved playlist. A failed load triggers an expand request from the
 * resource arrays, and a loaded or expanded answer fills the list. A confirmed tap shows a
 * progress dialog, reads metadata on a new thread, and posts one subclass helper back to the UI
 * thread. Text reaches onCreateDialog only through infoText.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What every AudioNNNNNN screen does. It lists the tracks of its own playlist, which its own
 * PlaylistManager loads, or on a first run expands from the screen's four string arrays and saves.
 * A tap opens the track dialog; its positive button reads the track's metadata off the UI thread
 * and hands it to the screen's helpers, which fill the screen's fields and show dialog 2.
 */
public abstract class AudioActivity extends ListActivity {
    /**
     * getPlaylistFile turns "audio158744" into "audio158744.playlist", the one file name used for
     * both the load and the save after expanding.
     */
    private final String playlistId;
    private final Class<?> manager;
    private final String managerPrefix;
    private final String extraPrefix;
    /**
     * Fixed order: files, titles, descriptions, track types. expandPlaylist reads them by index 0
     * to 3.
     */
    private final int[] trackArrays;
    /**
     * The helpers call removeDialog(3) and showDialog(2) with literals, so these ids must stay 3
     * and 2.
     */
    int progressDialogId = 3;
    int infoDialogId = 2;
    /**
     * Rebuilt by showTracks in playlist order, so a list position indexes straight into it in
     * onListItemClick.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Set when a metadata read starts; the helpers clear it through finishTrackInfoRequest.
     */
    Thread trackInfoRequest;
    /**
     * Starts empty, so an info dialog built before any read has no message.
     */
    String infoText = "";
    /**
     * Kept so that onDestroy unregisters the very instance registered in onCreate.
     */
    private BroadcastReceiver playlistReceiver;

    /**
     * managerPrefix and extraPrefix are the manager's "...AudioNNNNNN.PlaylistManager." and
     * "...PlaylistManager.extra." strings; the arrays are files, titles, descriptions, track types.
     */
    AudioActivity(String playlistId, Class<?> manager, String managerPrefix, String extraPrefix,
            int files, int titles, int descriptions, int trackTypes) {
        this.playlistId = playlistId;
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        this.extraPrefix = extraPrefix;
        this.trackArrays = new int[] { files, titles, descriptions, trackTypes };
    }

    abstract Intent createLoadIntent(String fileName);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract Dialogs.ResultCallback createResultCallback(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    abstract Runnable createNoInfoRunnable(AudioItem item);

    abstract Runnable createToastRunnable();

    String getPlaylistFile() {
        return playlistId + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each action is the manager prefix plus "broadcast.PLAYLIST_...". These must match what
        // the manager sends, or the list never fills.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        // A filter must list every category an intent carries, so this lets broadcasts tagged
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Matched by suffix, so the prefix does not matter here. NOT_LOADED starts an
                // expand. LOADED and EXPANDED both show whatever getPlaylist now returns.
                if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                    expandPlaylist();
                } else {
                    showTracks(getPlaylist());
                }
            }
        };
        // Registered before the load request starts, so the answer cannot arrive while nothing is
        // listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFile()));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Otherwise the broadcast manager keeps a
        // reference to this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandPlaylist() {
        // A new playlist named by playlistId and titled with the activity title goes into the slot
        // first. The EXPAND request then names the four arrays and asks for a save to the same
        // .playlist file, so a later load can find it.
        setPlaylist(new Playlist(playlistId, getTitle().toString()));
        // Explicit intent: the action is built from managerPrefix, and the component is the
        // manager class the subclass passed in.
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, manager);
        intent.putExtra(extraPrefix + "FILES_RES_ID", trackArrays[0]);
        intent.putExtra(extraPrefix + "TITLES_RES_ID", trackArrays[1]);
        intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackArrays[3]);
        intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(extraPrefix + "FILENAME", getPlaylistFile());
        startService(intent);
    }

    void showTracks(Playlist playlist) {
        items.clear();
        List<String> titles = new ArrayList<String>();
        // A null playlist or null files array gives an empty list. Otherwise titles, descriptions
        // and trackTypes are indexed up to files.length, so they must be at least that long.
        if (playlist != null && playlist.files != null) {
            for (int i = 0; i < playlist.files.length; i++) {
                // Playlist entries are names in the app's private files directory.
                // getFileStreamPath gives the full path that the metadata read later checks and
                // opens.
                String path = getFileStreamPath(playlist.files[i]).getPath();
                items.add(new AudioItem(playlist.titles[i], playlist.files[i], playlist.descriptions[i], playlist.trackTypes[i], path));
                titles.add(playlist.titles[i]);
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = items.get(position);
        Dialogs.showTrackDialog(this, item, createResultCallback(item));
    }

    /**
     * The result handler of the track dialog: the positive button reads the track's info.
     */
    void onTrackResult(final AudioItem item, TrackResult result) {
        // The neutral and negative buttons, or any other value, do nothing here.
        if (result.which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        // This progress dialog stays up until a helper removes dialog 3 on the UI thread.
        showDialog(progressDialogId);
        // All three helpers are created here before the thread starts, so the worker only posts
        // them and builds no UI objects.
        final TrackInfoListener listener = createTrackInfoListener(item);
        final Runnable noInfo = createNoInfoRunnable(item);
        final Runnable failure = createToastRunnable();
        trackInfoRequest = new Thread(new Runnable() {
            @Override
            public void run() {
                // For a missing file no retriever is made, and the no-info helper runs instead of
                // the listener.
                if (!new File(item.path).exists()) {
                    runOnUiThread(noInfo);
                    return;
                }
                final TrackInfo info;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(item.path);
                    // Duration is written straight onto the item from this worker thread.
                    // Everything else returns through the UI thread.
                    item.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // extractMetadata returns null for an absent key. The listeners copy values as
                    // given, so a track with no artist leaves a null field that composeInfoText
                    // skips.
                    info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                    retriever.release();
                }
                catch (IOException | RuntimeException e) {
                    runOnUiThread(failure);
                    return;
                }
                // info is final and fully built before posting, so the UI thread always receives a
                // complete TrackInfo or null.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTrackInfo(info);
                    }
                });
            }
        });
        trackInfoRequest.start();
    }

    /**
     * The track-info request has ended.
     */
    void finishTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /**
     * The info dialog's text, one line for each field that is not empty.
     */
    void composeInfoText(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && !field.isEmpty()) {
                // Example: ("Song", "", null, "Rock") gives "Song\nRock". A newline is added only
                // before the second and later kept fields, so there is never a leading or trailing
                // one.
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        infoText = text.toString();
    }

    /**
     * The old info dialog goes, so showDialog builds it with the new text.
     */
    void resetInfoDialog() {
        removeDialog(infoDialogId);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id. The progress dialog is reused on every read,
        // while dialog 2 is rebuilt after each resetInfoDialog.
        if (id == progressDialogId) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == infoDialogId) {
            // infoText is read only when the dialog is built. Later changes show only after
            // resetInfoDialog removes this instance.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Any other id falls through to the default, which builds no dialog.
        return super.onCreateDialog(id);
    }
}
