/*
 * Runs playlist work in the background: it loads a saved playlist from a file, expands the loaded
 * playlist with tracks taken from string-array resources, and saves a playlist to a file, handling
 * one queued request at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so any component can poll
 * it through readStatus and the is... helpers. Each outcome is reported as a LocalBroadcastManager
 * broadcast carrying the filename, the playlist id or the status name. The current playlist lives
 * in a static field: EXPAND and SAVE read it, so a LOAD or a setLoadedPlaylist call must come
 * first. Cancel requests arrive through onStartCommand on the main thread and reach a load or
 * expansion that onHandleIntent is running.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import static com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Playlist.PlaylistExpander;
import com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Playlist.PlaylistLoader;
import com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154714_PlaylistManager extends IntentService {
    /**
     * All four action strings share this prefix, and getActionPrefix returns it so that other code
     * can recognise or build them.
     */
    private static final String ACTIONS_PREFIX_PLAYLIST_MANAGER = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154714.PlaylistManager.";
    private static final String ACTION_LOAD = ACTIONS_PREFIX_PLAYLIST_MANAGER + "action.LOAD";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX_PLAYLIST_MANAGER + "action.EXPAND";
    private static final String ACTION_SAVE = ACTIONS_PREFIX_PLAYLIST_MANAGER + "action.SAVE";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX_PLAYLIST_MANAGER + "action.CANCEL";

    /**
     * These broadcasts go only through the local broadcaster, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    private static final String BROADCASTS_PREFIX_PLAYLIST_MANAGER = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154714.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCASTS_PREFIX_PLAYLIST_MANAGER +"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX_PLAYLIST_MANAGER +"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PREFIX_PLAYLIST_MANAGER +"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCASTS_PREFIX_PLAYLIST_MANAGER +"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCASTS_PREFIX_PLAYLIST_MANAGER +"ERROR";

    private static final String EXTRA_FILENAME = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() as a String rather than the enum, so a receiver turns it back with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that holds the status under PREFS_KEY_STATUS; setStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFS_BASENAME_PLAYLIST_MANAGER = "com.examplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154714.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Replaced by each load and each save; a cancel marks whichever loader is current as
     * CANCELLED.
     */
    private volatile PlaylistLoader storage = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL request; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled = false;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; a later EXPAND or SAVE reads it here.
     */
    private static Playlist loadedPlaylist = null;

    public Audio154714_PlaylistManager() {
        super("Audio154714_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX_PLAYLIST_MANAGER;
    }

    /**
     * Max age 0 turns off the age check in loadPlaylist, because its test needs maxAgeMillis > 0;
     * an intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio154714_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PREFS_BASENAME_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREFS_KEY_STATUS)) {
            String statusName = statusPrefs.getString(PREFS_KEY_STATUS, UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so callers need no running or bound service; they
     * see the last value setStatus committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD request.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio154714_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Returns null on cancellation, loader failure, a stale file, a missing file or an I/O error.
     * A cancelled loader leaves the status at LOADING. The time is taken before loading
     * so the load itself does not add to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before load runs, so a CANCEL handled meanwhile in onStartCommand
        // can mark this loader cancelled.
        storage = new PlaylistLoader();
        Playlist playlist = null;
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    if (storage.hasFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                    return playlist;
                }
                // A saved playlist older than maxAgeMillis (or from the future) is not used
                long age = now - storage.timestamp;
                // Example: with maxAgeMillis 86400000 and a file saved 90000000 ms before now, age
                // is 90000000 > 86400000, so the status becomes STALE; with maxAgeMillis 0 the
                // file is used at any age.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(STALE);
                    return null;
                }
                // FRESH is set only after the age check passes and the loader has produced the
                // playlist.
                playlist = storage.getPlaylist(this);
                setStatus(FRESH);
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING makes onDestroy leave this loader alone, so stopping the service does not cancel
        // a save in progress.
        setStatus(SAVING);
        storage = new PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reports the current status field, so each caller calls setStatus first; the filename and id
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The field is updated first for same-process readers; commit() writes the preference
     * synchronously, so readStatus sees the new value as soon as this returns, at the cost of
     * blocking the worker thread on disk.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_BASENAME_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(PREFS_KEY_STATUS, status.name());
                statusEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it waits in the queue, so a
     * CANCEL reaches a load or expansion already running; the CANCEL intent is still passed on and
     * later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed, but a
        // loader used for saving is left to finish.
        if (status != SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so observers see a load start
                // even when the request is rejected straight away.
                setStatus(LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The result is used only if neither the flag, the loader nor the expander
                    // reports cancellation; otherwise the status becomes CANCELLED_LOADING even
                    // when the file loaded.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before AudioService and the receivers
                                // are told, so a receiver that calls getLoadedPlaylist gets this
                                // playlist.
                                loadedPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                    } else {
                            // Status tells receivers why loading failed: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancelled load is reported as an error broadcast, not as
                        // PLAYLIST_NOT_LOADED.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion works on the playlist held in the static field, not on a file.
                final Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied: the default 0 is passed to
                    // getStringArray, which throws Resources.NotFoundException for an id that does
                    // not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check: with the flag true, saveAfterExpanding is
                    // true and savePlaylist then sets ERROR_SAVING for the null name.
                    boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks runs, so a CANCEL can reach it;
                            // the metadata of the loaded playlist is copied onto the expander.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                // The four arrays are passed together to addTracks, and build
                                // yields the new playlist.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService is told before the static field is replaced, and the
                        // EXPANDED broadcast follows.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds, which after an EXPAND is the expanded
                // playlist; savePlaylist sets the status again or changes it to ERROR_SAVING.
                setStatus(SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand
            }
        }
    }
}
