/*
 * Loads, expands and saves a playlist in the background as an IntentService, keeping the one
 * current playlist in a static field and reporting each outcome as a local broadcast.
 * onHandleIntent takes queued LOAD, EXPAND and SAVE intents one at a time on the worker thread.
 * onStartCommand runs on the main thread before queuing, so a CANCEL request can flag the active
 * loader or expander while that work is still running. Every status change goes into a volatile
 * field and is also written to SharedPreferences, so the static query methods can read it from any
 * context. EXPAND works on whatever playlist currentPlaylist already holds, so a load or
 * setCurrentPlaylist must come first.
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

public class Audio154702_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; it stays set for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio154702_PlaylistManager() {
        super("Audio154702_PlaylistManager");
    }

    // Loads the playlist from the given file; returns null if it is missing, too old or could not be read
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // Kept in a field rather than a local so that onStartCommand and onDestroy, running on the
        // main thread, can cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Taken before load() so the age is measured against the moment the load started.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            // Returns null, setting ERROR_LOADING only on a failure; the caller then decides between
            // cancelled and not loaded.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // How old is the stored playlist
            long ageMs = now - loader.timestamp;

            // With maxAgeMs of 86400000 (one day) and a timestamp 90000000 ms old, ageMs exceeds
            // the limit, so the status becomes STALE and playlist stays null. A maxAgeMs of 0 or
            // less skips this check entirely.
            if ((maxAgeMs > 0) && (ageMs < 0 || ageMs > maxAgeMs)) {  // stored file is too old or its timestamp lies in the future
                setStatus(PlaylistStatus.STALE);
            } else { // it's all good, carry on
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException ex) {
            // Must come before the IOException catch, because FileNotFoundException is a subclass
            // of it and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Every action and broadcast name in this class is built from this prefix, so callers can use
     * it to form matching names.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    // Prefix of actions, broadcasts and the preferences file
    private final static String PREFIX = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154702.PlaylistManager.";
    // Prefix of intent extras
    private final static String EXTRA_PREFIX = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.";

    private final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * The preferences file name is PREFIX without its trailing dot.
     */
    private static final String PLAYLIST_MANAGER_PREFS = PREFIX.substring(0, PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns the last persisted status, or UNKNOWN if none has been written. valueOf only
     * receives names written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this; IntentService calls onCreate before any onHandleIntent,
        // so the field is set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio154702_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Read by onHandleIntent on the worker thread; volatile makes the change visible
                // there.
                cancelled = true;

                // Cancel anything that may be in progress
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Then stop this service
                stopSelf();
            }
        }

        // The super call still queues the intent, so a CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);

                Playlist playlist = null;
                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null; an empty string is sent as is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMs);

                    // Stop if we've been cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Load was successful, broadcast for anybody interested
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the loaded playlist for later use
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING if the loader was cancelled.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The playlist to expand is already shared in this class so no need to pass it in through the Intent

                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works from one snapshot, even if
                // the static field is replaced meanwhile.
                Playlist original = currentPlaylist;
                if (original != null) {
                    // Each of the four ids defaults to 0 when absent; callers must supply all
                    // four, because getStringArray needs a real array resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    Playlist playlist = null;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Seeded with the original's id and title, so the expanded playlist
                            // keeps the same identity.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The original's arrays are handed to the expander first, so it
                                // starts from the existing tracks before addTracks takes the four
                                // resource arrays.
                                expander.files = original.files;
                                expander.descriptions = original.descriptions;
                                expander.titles = original.titles;
                                expander.trackTypes = original.trackTypes;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Stop if we've been cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }

                    if (playlist != null) {
                        // Set before AudioService is notified and before currentPlaylist is
                        // replaced below.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // The playlist was updated successfully, broadcast the info for anyone interested
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Put the expanded playlist into our local store for later use
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        // If we expanded the playlist and need to save to disk, then save it
                        if (shouldSave) {
                            // savePlaylist then overwrites the persisted status with SAVING and
                            // then SAVED or ERROR_SAVING, so EXPANDED remains only until the save
                            // begins.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, original.id);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set even when savePlaylist will reject its arguments; in that case it changes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    /**
     * Reads the persisted status, not the instance field, so it works without a service instance
     * and shows the last value written, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist that
     * reads without error is accepted as FRESH.
     */
    static Intent createLoadIntent(Context context, String fromFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154702_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fromFile);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    @Override
    public void onDestroy() {
        // If the service is destroyed, stop any load or expansion still in progress; a save is left to finish
        if (status != PlaylistStatus.SAVING) {
            // A running save is left alone so the file can finish being written; any load is
            // cancelled through its state.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        // Kept in memory for the broadcasts, which read this field, and persisted below for the
        // static queries.
        this.status = status;

        final SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so getStatus elsewhere sees the new value as soon
                // as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the failure status first, as the load
     * path does with CANCELLED_LOADING before this call.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    private void savePlaylist(Playlist playlist, String toFile) {
        boolean success = false;
        if (playlist != null && toFile != null && !"".equals(toFile)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL or onDestroy acts on this saver rather
            // than on a previous load.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, toFile);
                setStatus(PlaylistStatus.SAVED);
                success = true;

                // The playlist was saved successfully, broadcast the info for anyone interested
                final Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, toFile);
                broadcaster.sendBroadcast(localIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Covers every failure path: a null playlist, a null or empty filename, or an IOException
        // from save. Each one ends in ERROR_SAVING and an error broadcast, which includes the
        // filename only when it is non-null.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toFile, null);
        }
    }
}
