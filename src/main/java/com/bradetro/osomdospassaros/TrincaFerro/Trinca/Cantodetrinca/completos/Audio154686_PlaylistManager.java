package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests act in onStartCommand, which runs as soon as each start arrives. Status is persisted so
 * other components can poll it.
 */
public class Audio154686_PlaylistManager extends IntentService {

    /**
     * Returns the same string as ActionPrefix.
     */
    public static String getActionPrefix(){
        return "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.";
    }

    /**
     * The extra keys below do not start with this prefix, because they omit the Audio154686
     * segment.
     */
    public static final String ActionPrefix = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.";

    // Receivers should check the status to determine whether the broadcast
    // notifies a successful operation or an error.
    public static final String ExtraStatus = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";

    // Name of the playlist file.
    public static final String ExtraFileName = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";

    // File expiration, in milliseconds. Only applies to Load intents.
    public static final String ExtraMaxAge = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Playlist id.
    public static final String ExtraPlaylistId = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";

    // Intent actions.
    public static final String ActionLoad = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.action.LOAD";
    public static final String ActionExpand = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.action.EXPAND";
    public static final String ActionSave = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.action.SAVE";
    public static final String ActionCancel = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.action.CANCEL";

    // Broadcast intent actions
    private static final String BroadcastError = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.broadcast.ERROR";
    public static final String BroadcastPlaylistLoaded = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BroadcastPlaylistNotLoaded = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BroadcastPlaylistExpanded = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BroadcastPlaylistSaved = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extras for expanding playlists.
    public static final String ExtraFilesResId = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
    public static final String ExtraTitlesResId = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
    public static final String ExtraDescriptionsResId = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String ExtraTrackTypesResId = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ExtraSaveAfterExpanding = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name of the shared preferences file.
    private static final String PrefsFilename = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154686.PlaylistManager";

    // Current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Currently loaded playlist.
    private static Playlist currentPlaylist;

    /** Playlist file manager. */
    private volatile Playlist.PlaylistLoader playlistFile;

    /** Playlist expansion processor. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** If true, cancel the current task. */
    private volatile boolean cancelRequested;

    // Broadcast manager, for publishing messages within the app.
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that loads the given playlist file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The class is set on the intent, so it is delivered to this service.
        Intent resultIntent = new Intent(ActionLoad, null, context, Audio154686_PlaylistManager.class);
        resultIntent.putExtra(ExtraFileName, fileName);
        // A max age of 0 disables expiry in loadPlaylist. The one-day default in onHandleIntent
        // applies only when the extra is absent.
        resultIntent.putExtra(ExtraMaxAge, 0L);
        return resultIntent;
    }

    /**
    * Auxiliary method to standardize playlist file loading. Files older than maxAge are
     * marked as stale.
    * @param fileName Name of the file, with extension, if necessary.
    * @param maxAge Maximum age, in milliseconds, allowed for local copy.
    * @return The loaded playlist.
    */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist p = null;
        // Kept in a field so onStartCommand and onDestroy can cancel a read in progress.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // Load the saved playlist.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A cancelled read leaves p null and the status unchanged, which is still
                // LOADING when called from onHandleIntent. A failed one sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Only get playlists younger than maxAge.
                    long diff = now - playlistFile.timestamp;
                    // maxAge <= 0 accepts any age. A negative diff means the file is dated in the
                    // future. Example: maxAge 86,400,000 with a timestamp 90,000,000 ms old gives
                    // STALE.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        // Playlist is expired or invalid clock time.
                        p = null;
                        updateStatus(PlaylistStatus.STALE);

                    } else {
                        // Parse the playlist file.
                        p = playlistFile.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise be unreachable.
                updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Auxiliary method to get other activities and services to check the current
     * status of the playlist manager.
     * @param context The calling application context.
     * @return The current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The same file updateStatus writes.
        prefs = context.getSharedPreferences(PrefsFilename, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Gets the currently loaded playlist.
     * @return The currently loaded playlist, or null if not currently loaded.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance while the process lives.
        return currentPlaylist;
    }

    /**
     * Sets a new playlist as the current playlist.
     * @param playlist A playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks the stored status for a save or expand operation.
     * @param context The calling application context.
     * @return True if is saving, otherwise false.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving, and also as loading in isLoading.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Performs a save file operation. Currently runs within worker thread, but with no task progress.
     * @param playList The playlist to be serialized.
     * @param fileName Name of the file which receives the serialized playlist.
     */
    private void savePlaylist(Playlist playList, String fileName) {
        // With a null fileName, broadcastError omits the file name extra.
        if (playList == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Replaces the field, so onDestroy sees the writer and skips it while the status is
        // SAVING.
        playlistFile = new Playlist.PlaylistLoader(playList);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, fileName);
            // Reached only if write returned without throwing.
            updateStatus(PlaylistStatus.SAVED);

            // Send broadcast message only if save was successful.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BroadcastPlaylistSaved);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(ExtraFileName, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the current status and saves it to the shared preferences.
     * @param status The new status.
     */
    private void updateStatus(PlaylistStatus status) {
        // The in-memory copy feeds broadcastError, and the stored copy feeds readStatus.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PrefsFilename, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the value as soon as this
                // returns. All callers run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends an error broadcast intent.
     * @param fileName Name of the affected file.
     * @param playlistId The playlist identifier.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BroadcastError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was last set, so callers update the status before calling this.
        broadcastIntent.putExtra(ExtraStatus, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(ExtraFileName, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(ExtraPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public Audio154686_PlaylistManager() {
        super("Audio154686_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Clean up resources.
     */
    @Override
    public void onDestroy() {

        // If currently loading file, cancel it.
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING, because playlistFile then holds the writer, and a save in
            // progress is not cancelled.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If currently expanding playlist, cancel it.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Performs the current operation synchronously.
     * @param intent The operation intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // There is nothing to do without an intent.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        String fileName;
        long maxAgeMillis;
        // 24*60*60*1000 = 86,400,000 ms, which fits in an int. Used only when the intent has no
        // max age extra.
        int dayMillis = 24*60*60*1000;
        Playlist p = null;
        Intent broadcastIntent;

        if (ActionLoad.equals(action)) {
            // Persisted before reading, so isLoading returns true for the whole read.
            updateStatus(PlaylistStatus.LOADING);

            fileName = intent.getStringExtra(ExtraFileName);
            maxAgeMillis = intent.getLongExtra(ExtraMaxAge, dayMillis);

            if (fileName != null && !"".equals(fileName)) {
                p = loadPlaylist(fileName, maxAgeMillis);

                // Checked after loading, so any pending cancel discards a loaded playlist and
                // leaves currentPlaylist unchanged.
                if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;

                } else if (p != null) {
                    // Send broadcast playlist loaded.
                    if (p != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BroadcastPlaylistLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the intent reaches
                        // broadcastManager.
                        setCurrentPlaylist(p);
                        AudioService.onPlaylistLoaded(p);
                        broadcastIntent.putExtra(ExtraFileName, fileName);
                        broadcastIntent.putExtra(ExtraPlaylistId, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;

                } else {
                    // Playlist could not be loaded, broadcast message
                    // should contain current status.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BroadcastPlaylistNotLoaded);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                    broadcastIntent.putExtra(ExtraStatus, status.name());
                    broadcastIntent.putExtra(ExtraFileName, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

            } else {
                // File name empty or null.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                // The file name is null or empty here, and a null one is left out of the
                // broadcast.
                broadcastError(fileName, null);
            }

        } else if (ActionExpand.equals(action)) {
            // Set first, so isLoading, isSaving and isExpanding report true for the whole
            // expansion.
            updateStatus(PlaylistStatus.EXPANDING);

            // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
            // mid-expansion.
            Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist != null) {
                String loadedPlaylistId = loadedPlaylist.id;

                int filesResId = intent.getIntExtra(ExtraFilesResId, 0);
                int titlesResId = intent.getIntExtra(ExtraTitlesResId, 0);
                int descriptionsResId = intent.getIntExtra(ExtraDescriptionsResId, 0);
                int trackTypesResId = intent.getIntExtra(ExtraTrackTypesResId, 0);
                String specialFilename = intent.getStringExtra(ExtraFileName);
                // Only an empty string disables saving. A missing file name still leads to
                // savePlaylist, which then reports ERROR_SAVING.
                boolean saveNow = (!"".equals(specialFilename) && intent.getBooleanExtra(ExtraSaveAfterExpanding, false));

                // Expand it.
                if (cancelRequested) {
                    // Checked before expanding, so a cancel that arrived earlier skips the
                    // resource reads.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;

                } else if (loadedPlaylist != null) {
                    p = null;
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (playlistExpander != null) {
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] categories = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the loaded playlist, since the constructor
                            // takes only the id and title.
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.version = loadedPlaylist.version;
                            playlistExpander.language = loadedPlaylist.language;
                            p = playlistExpander.addTracks(fileNames, titles, descriptions, categories).build();
                        }
                    }
                }

                // A cancel during expand takes precedence over any result p.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;

                } else if (p != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);

                    // Send broadcast message only if expansion was successful.
                    if (p != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BroadcastPlaylistExpanded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast and before
                        // any save.
                        setCurrentPlaylist(p);
                        broadcastIntent.putExtra(ExtraPlaylistId, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save playlist immediately.
                    if (saveNow) {
                        // Saves the expanded playlist. savePlaylist sets its own status and sends
                        // its own broadcasts.
                        savePlaylist(p, specialFilename);
                    }
                    return;

                } else {
                    // Playlist expansion returned no playlist.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }

            } else {
                // No loaded playlist.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ActionSave.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            fileName = intent.getStringExtra(ExtraFileName);
            // Saves whatever playlist is current, and a null one ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
            return;

        } else if (ActionCancel.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Handles cancel requests as soon as they arrive.
     * @param intent The start intent.
     * @param flags Start flags.
     * @param startId Start identifier.
     * @return Integer indicating what the service manager should do next with the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ActionCancel.equals(action)) {
                // Set here on the main thread, because onHandleIntent would see the cancel only
                // after the running task ends. Nothing shown clears this flag.
                cancelRequested = true;

                // If currently loading file, cancel it.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // If currently expanding playlist, cancel it.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Ask to stop.
                stopSelf();
            }
        }

        // The cancel intent is also queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
