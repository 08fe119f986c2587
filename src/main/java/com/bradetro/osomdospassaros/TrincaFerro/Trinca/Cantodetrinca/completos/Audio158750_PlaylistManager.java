/*
 * Loads, expands and saves a Playlist in response to action intents, handling them one at a time
 * on the IntentService worker thread and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus twice: in the volatile status field, which error broadcasts read, and
 * in private SharedPreferences, which the static getStatus helpers read so other components can
 * poll progress without binding. The playlist produced by LOAD or EXPAND is kept in a static
 * field, where a later EXPAND reads it back and SAVE passes it to savePlaylist. A cancel intent is
 * caught in onStartCommand on the main thread, which flags the running loader or expander so the
 * worker reports a cancelled status instead of a result.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio158750_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built by appending to this prefix, while extras use the
     * separate EXTRA_PREFIX, so the two namespaces never collide.
     */
    private static final String KEY_PREFIX =
            "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158750.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.";
    static final String ACTION_LOAD =
            KEY_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND =
            KEY_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE =
            KEY_PREFIX + "action.SAVE";
    /**
     * Public so callers can send it; it is acted on in onStartCommand, not in onHandleIntent.
     */
    public static final String ACTION_CANCEL =
            KEY_PREFIX + "action.CANCEL";

    /**
     * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process see it.
     */
    public static final String BROADCAST_ERROR =
            KEY_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            KEY_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Holds status.name(), sent with both NOT_LOADED and ERROR broadcasts so receivers can tell
     * STALE, NOT_FOUND, CANCELLED_* and ERROR_* apart.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    /**
     * Resource ids of the string arrays that EXPAND reads; each defaults to 0 when the extra is
     * absent.
     */
    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_MANAGER_SHARED_PREFERENCES_NAME =
            "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158750.PlaylistManager";
    /**
     * The stored value is an enum constant name, written by setStatus and parsed back by
     * getStatus.
     */
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * broadcastError reads this field, so each caller sets the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty,
     * and stays reachable through the static accessors.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio158750_PlaylistManager() {
        super("Audio158750_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. Without the max-age extra, onHandleIntent would
     * fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio158750_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age = 0 to disable its use
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IOException, and sets the
     * matching status in each case except cancel. Only the FRESH path returns a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startMillis = System.currentTimeMillis();
                loader.load(Audio158750_PlaylistManager.this, filename);
                // Returns null; a failed open sets ERROR_LOADING, and a cancel leaves the
                // status at LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return pl;
                }
                // Age is measured from the time taken before loading, so time spent in load is not
                // counted. Example: start 1,000,000 and timestamp 900,000 give an age of 100,000
                // ms, well under a one-day limit of 86,400,000, so the playlist is FRESH. A
                // timestamp later than the start gives a negative age and is treated as STALE.
                long ageMillis = startMillis - loader.timestamp;
                if (maxAgeMillis > 0L && (ageMillis < 0L ||
                        ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    pl = null;
                } else {
                    pl = loader.getPlaylist(Audio158750_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    public static String getPrefix() {
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is cancelled unless a save is in progress, so an interrupted
     * service does not abandon a write midway. Expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading. Any of the three cancel flags overrides whatever
                    // status loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced and AudioService is told before
                                // the broadcast goes out, so receivers that call
                                // getCurrentPlaylist see the new one.
                                setCurrentPlaylist(pl);
                                AudioService.onPlaylistLoaded(pl);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No cancel and no playlist: the status left by loadPlaylist (STALE,
                            // NOT_FOUND or ERROR_LOADING) goes out in EXTRA_STATUS.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the playlist already held in currentPlaylist. With none, it ends
                // in ERROR_EXPANDING with neither a filename nor an id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist oldPl = getCurrentPlaylist();
                String playlistId = null;
                if (oldPl != null) {
                    playlistId = oldPl.id;
                }
                if (oldPl != null) {
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test and sets the flag, but savePlaylist then
                    // rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Resources res = null;
                    Playlist expandedPl = null;
                    // An early cancel returns before any resources are read or an expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPl.id);
                        return;
                    } else if (oldPl != null && (res = getResources()) != null) {
                        // The expander keeps the old playlist's id, name, description, author,
                        // category and cover image, and appends tracks from the four arrays,
                        // passed to addTracks in this order.
                        expander = new Playlist.PlaylistExpander(
                                oldPl.id, oldPl.name);
                        if (expander != null) {
                            String[] tracks = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] tracksDescriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesStrings = res.getStringArray(trackTypesResId);
                            expander.description = oldPl.description;
                            expander.author = oldPl.author;
                            expander.category = oldPl.category;
                            expander.coverImage = oldPl.coverImage;
                            expandedPl = expander.
                                    addTracks(tracks, titles, tracksDescriptions, trackTypesStrings).
                                    build();
                        }
                    }
                    // Don't set/broadcast status or save playlist if cancellation is requested
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // A null expandedPl without a cancel means the expander could not be
                        // built, which becomes ERROR_EXPANDING.
                        if (expandedPl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, before the current playlist
                            // is replaced by it below.
                            AudioService.onPlaylistExpanded(expandedPl);
                            if (expandedPl != null) { // shouldn't be null
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPl);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving moves the status on from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING, so status readers see the save result last.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPl, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. With none, or with a null or empty filename,
                // it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Marks SAVING before creating the saving loader, so that onDestroy, which skips loaders while
     * the status is SAVING, lets the write finish. The new loader replaces any left from an
     * earlier LOAD.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(Audio158750_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Filename and playlist id extras are added only when non-null. EXTRA_STATUS always comes from
     * the current status field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated before the preferences. commit writes synchronously, so getStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
}
