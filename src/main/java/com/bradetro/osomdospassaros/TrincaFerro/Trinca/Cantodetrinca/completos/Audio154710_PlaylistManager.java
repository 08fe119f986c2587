/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A LOAD reads a file through Playlist.PlaylistLoader,
 * may reject it as stale by age, and keeps the result in the static loadedPlaylist. An EXPAND
 * builds a new playlist from that stored one plus four string-array resources and can chain into a
 * save, while a SAVE writes loadedPlaylist to a file. Each state change goes through setStatus,
 * which also persists it so the static is… helpers can read it without a service instance.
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

public class Audio154710_PlaylistManager extends IntentService {

    private static final String NAME_PREFIX = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager.";
    private static final String ACTION_LOAD = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts go out through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; every result intent carries the DEFAULT category.
     */
    private static final String BROADCAST_ERROR = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager.broadcast.ERROR";
    static public final String BROADCAST_PLAYLIST_LOADED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * FILENAME travels in both request intents and result broadcasts, PLAYLIST_ID only in
     * broadcasts, and STATUS only in ERROR and NOT_LOADED broadcasts, holding a PlaylistStatus
     * name.
     */
    public static final String FILENAME = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";
    public static final String STATUS = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String TITLES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * A LOAD intent lacking this extra is checked against 86400000 ms (24 × 60 × 60 × 1000, one
     * day); createLoadIntent puts 0, which turns the age check off.
     */
    private static final String MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The preferences file holds a single key, "STATUS", written only by setStatus.
     */
    private static final String PREFS_NAME = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154710.PlaylistManager";
    /**
     * Static, so it outlives any one service instance: LOAD and EXPAND write it, EXPAND and SAVE
     * read it, and other code reaches it through setPlaylist and getPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; once true it stays true for this instance, so later LOAD and EXPAND
     * requests on it report cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;


    /**
     * Also replaced by savePlaylist with a loader that wraps the playlist being written, which is
     * why onDestroy looks at the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name handed to IntentService names its worker thread; the UNKNOWN status set here stays
     * in memory only until the first setStatus call.
     */
    public Audio154710_PlaylistManager() {
        super("Audio154710_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passing a max age of 0 makes loadPlaylist accept a file of any age instead of the one-day
     * default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio154710_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; every other path returns null with status
     * NOT_FOUND, ERROR_LOADING or STALE, except a cancelled load, which leaves the status
     * unchanged and is reported by the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the request
                // began, not from after a slow read.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000 and the file is STALE; a timestamp later than now gives a negative
                    // age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Reads the persisted status rather than a service field, so it works from any component and
     * reports UNKNOWN until setStatus has run once.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name, so the key must only ever be written with status.name().
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getNamePrefix() {
        return NAME_PREFIX;
    }

    /**
     * Sends the current this.status, so each caller sets the failure status first; it needs
     * broadcastManager, which onCreate assigns before any intent is handled.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the following broadcast
     * goes out and receivers that call getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefObj = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefObj != null) {
            SharedPreferences.Editor mSharedPreferencesEditor = sharedPrefObj.edit();
            if (mSharedPreferencesEditor != null) {
                mSharedPreferencesEditor.putString("STATUS", status.name());
                mSharedPreferencesEditor.commit();
            }
        }
    }

    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers see only the last persisted status, so they report the latest request's state,
     * not whether a worker is running right now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader while SAVING is the one writing a file, so it is left alone; an expander is
        // cancelled in any state.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // LOAD, EXPAND and SAVE each run to completion here in arrival order; CANCEL intents also
        // arrive, but onStartCommand has already acted on them.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding is true for the
                // whole request, even one that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // A missing or empty filename ends the request with ERROR_LOADING and an ERROR
                // broadcast with no FILENAME extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                // Cancellation is checked first, so a load that finished but was cancelled
                // meanwhile is reported as CANCELLED_LOADING rather than delivered.
                final Playlist playlist = loadPlaylist(filename, intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L));
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The static field is set before AudioService is told and before the
                        // broadcast, so a receiver that calls getPlaylist gets the new playlist.
                        loadedPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        loadedIntent.putExtra(FILENAME, filename);
                        loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Reached for NOT_FOUND, STALE and ERROR_LOADING; the STATUS extra tells
                    // receivers which one.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(STATUS, this.status.name());
                    notLoadedIntent.putExtra(FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist already held by loadedPlaylist; with none it ends as
                // ERROR_EXPANDING with an ERROR broadcast carrying neither extra.
                final Playlist source = loadedPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = source.id;
                // Each id defaults to 0 when absent; getStringArray throws
                // Resources.NotFoundException for an id that does not name a string-array
                // resource.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // An empty filename disables the chained save, but a null one does not: with the
                // flag true and no FILENAME, expansion finishes and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before this point stops the request before any resources
                // are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, source.id);
                    playlist = null;
                    return;
                } else if (source == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The new playlist takes id and title through the constructor and
                        // description, source, category and options from the fields below, so it
                        // keeps the source playlist's identity.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.expander == null) {
                            playlist = null;
                        } else {
                            String[] filesList = resources.getStringArray(filesResId);
                            String[] titlesList = resources.getStringArray(titlesResId);
                            String[] descriptionsList = resources.getStringArray(descriptionsResId);
                            String[] tracksTypeList = resources.getStringArray(trackTypesResId);
                            this.expander.description = source.description;
                            this.expander.source = source.source;
                            this.expander.category = source.category;
                            this.expander.options = source.options;
                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types, matching the four resource extras.
                            Playlist expandedPlaylist = this.expander.addTracks(filesList, titlesList, descriptionsList, tracksTypeList).build();
                            if (expandedPlaylist == null) {
                                playlist = null;
                            } else {
                                playlist = expandedPlaylist;
                            }
                        }
                    }
                }
                // The expander's cancelled flag wins even when build returned a playlist, so a
                // late cancel still ends in CANCELLED_EXPANDING and the result is dropped.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist, which also goes into
                    // loadedPlaylist below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        loadedPlaylist = playlist;
                        expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs on the same worker thread right after the EXPANDED broadcast,
                    // so receivers see EXPANDED and then SAVED or an ERROR for the same request.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds now, which may be a playlist from an earlier
                // LOAD or EXPAND.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
            } else {
                // Cancellation is handled in onStartCommand.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel runs here so it reaches a request that is still being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may be busy, so the flag
            // and the loader and expander states are set directly where the worker will see them.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf lets onDestroy run its own cancellation checks once the service is torn
            // down.
            stopSelf();
        }
        // The CANCEL intent is still queued by IntentService and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Any missing input ends in ERROR_SAVING with an ERROR broadcast; no loader is created in
        // that case.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field with one that wraps the playlist marks the service as holding
        // a saving loader, which onDestroy spares while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // SAVED and the SAVED broadcast follow only when save returns normally; an IOException
            // becomes ERROR_SAVING with the filename in the ERROR broadcast.
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(FILENAME, fileName);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        }
    }

}
