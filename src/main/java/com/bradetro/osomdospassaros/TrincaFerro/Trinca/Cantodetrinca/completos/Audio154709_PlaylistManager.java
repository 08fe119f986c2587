/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist from a file,
 * expanding the last playlist with tracks from resource arrays, and saving the last playlist to a
 * file. Callers start it with action intents, and it reports results as local broadcasts that
 * carry the filename, playlist id or status as extras. Each step writes a status name to private
 * shared preferences, so the static checks can read the current state without a service instance.
 * The loaded or expanded playlist is kept in a static field, so an expand or save works on
 * whatever the last load or expand produced. A cancel intent is caught in onStartCommand as soon
 * as it arrives and flags the job that is running.
 */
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

public class Audio154709_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name begins with PREFIX; the extra names below use a different
     * stem and do not.
     */
    private static final String LOAD_ACTION = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_SAVED_ACTION = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String FILENAME_EXTRA = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private shared preferences file that holds only the status entry.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always supplies 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; the
     * shared preferences hold a copy for readers outside this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives each service instance; EXPAND and SAVE both start from it, so a
     * successful LOAD or EXPAND must come first.
     */
    private static Playlist lastPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the job that is running on the
     * worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audio154709_PlaylistManager() {
        super("Audio154709_PlaylistManager");
    }
    /**
     * Returns the stem shared by the action and broadcast names, declared further down.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }


    /**
     * Creates the load Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, so only this class receives the load action.
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio154709_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 skips the staleness check in loadPlaylist, so a playlist of any age
        // loads.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when it was cancelled, failed, stale or not found; every path
     * except plain cancellation records the reason with setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The current time is taken before loading, so the age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // Plain cancellation returns null without a status; onHandleIntent then sees
                    // the loader is cancelled and reports CANCELLED_LOADING.
                    return playlist;
                } else {
                    // Check if the playlist is outdated.
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86400000 and a timestamp 25 hours old, the age is
                    // 90000000, which is larger, so the result is STALE and null; a timestamp in
                    // the future gives a negative age and is also stale.
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns the playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                        Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            String name = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static void setLastPlaylist(Playlist lastPlaylist) {
        Audio154709_PlaylistManager.lastPlaylist = lastPlaylist;
    }
    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING, then SAVED and a PLAYLIST_SAVED broadcast on success, or
     * ERROR_SAVING and an error broadcast when the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null || filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save goes through a loader stored in the shared field; onDestroy leaves that loader
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);

        // Broadcast action for observer.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        // broadcaster is set in onCreate, which the framework runs before any intent is handled.
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the playlist status in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is written to preferences each time so the static checks see it from any
        // context of the app.
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // of the job runs.
                editor.commit(); // Apply changes.
            }
        }
    }
    /**
     * Broadcasts a status error.
     *
     * @param filename     the playlist filename
     * @param playlistId the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the last processed playlist.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    /**
     * Checks if a playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Checks if a playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if a playlist is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    /**
     * The local broadcast manager is fetched once here and used by every broadcast this instance
     * sends.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; a pending or running load and any expansion are
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // Passing this null makes broadcastError omit the matching extra.
        final String DEFAULT_ERROR_FILENAME_OR_PLAYLIST_ID = null;

        if (LOAD_ACTION.equals(action)) {
            // Loads the playlist data.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME_EXTRA);
            long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                    DEFAULT_MAX_AGE_MILLISECS); // Default 24 hours.
            if (filename == null || "".equals(filename)) { // Validate.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, DEFAULT_ERROR_FILENAME_OR_PLAYLIST_ID);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation wins over the load result: even a playlist that did load is reported as
            // CANCELLED_LOADING and is not stored.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, DEFAULT_ERROR_FILENAME_OR_PLAYLIST_ID);
                return;
            }
            // The status extra tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) { // File not found or expired, or error.
                Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction(PLAYLIST_NOT_LOADED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } else {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so receivers that call
                    // getLastPlaylist get this one.
                    setLastPlaylist(playlist);
                    AudioService.onPlaylistLoaded(playlist);
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    // Receivers get the playlist id and filename only; the playlist itself is read
                    // with getLastPlaylist.
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        } else if (EXPAND_ACTION.equals(action)) {
            // Expands the last playlist with the tracks from the resource arrays.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getLastPlaylist();
            boolean saveAfter = false;
            if (playlist != null) {
                // The id is saved before expanding so later error broadcasts can name the playlist
                // that was being expanded.
                final String previousPlaylistId = playlist.id;

                // Each resource id defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra(
                        FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(
                        TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(
                        DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(
                        TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename also passes this check, so the save flag is still read;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfter = intent.getBooleanExtra(
                            SAVE_AFTER_EXPANDING, false);
                }

                Playlist expanded = null;
                // Check if the task has been cancelled before expanding.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(DEFAULT_ERROR_FILENAME_OR_PLAYLIST_ID,
                            playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the id and title of the old one and copies its
                        // creator, annotation, info and image; the tracks come from the four
                        // resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.creator = playlist.creator;
                            expander.annotation = playlist.annotation;
                            expander.info = playlist.info;
                            expander.image = playlist.image;

                            expanded = expander.addTracks(
                                    files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // The expander can be cancelled from the main thread while addTracks runs, and
                // that outcome is checked before the result is used.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(DEFAULT_ERROR_FILENAME_OR_PLAYLIST_ID,
                            previousPlaylistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the stored playlist means a later SAVE writes the expanded
                        // version.
                        setLastPlaylist(expanded);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                expanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on this same worker pass, so the status moves on from EXPANDED
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                        // Sends another PLAYLIST_SAVED action broadcast.
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(DEFAULT_ERROR_FILENAME_OR_PLAYLIST_ID,
                            previousPlaylistId);
                }
            } else {
                // No playlist has been stored yet, so the error carries neither a filename nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(DEFAULT_ERROR_FILENAME_OR_PLAYLIST_ID,
                        DEFAULT_ERROR_FILENAME_OR_PLAYLIST_ID);
            }
        } else if (SAVE_ACTION.equals(action)) {
            // Saves the last playlist into a file.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent
                    .getStringExtra(FILENAME_EXTRA);
            savePlaylist(getLastPlaylist(), filename);
        } else if (CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    private static final String PREFIX = "com.acmeapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154709.PlaylistManager.";

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker. This
     * lets a cancel reach the job already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // Marking the loader cancelled makes the running load stop, and onHandleIntent
                // then reports CANCELLED_LOADING.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf lets the service be destroyed, and onDestroy cancels anything still
            // running.
            stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }




}
