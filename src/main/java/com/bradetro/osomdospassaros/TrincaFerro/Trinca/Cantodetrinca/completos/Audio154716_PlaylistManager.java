/*
 * Runs playlist work on the single background thread of an IntentService: loading a playlist file,
 * expanding the loaded playlist with tracks drawn from string-array resources, saving it, and
 * cancelling. onHandleIntent dispatches each queued intent by its action. Results go out as local
 * broadcasts carrying filename, playlist id or status extras, and a loaded or expanded playlist is
 * also kept in a static field and handed to AudioService. Each step records a PlaylistStatus in a
 * volatile field and, through setStatus, in private shared preferences, so static helpers can
 * report progress from any context without the service instance. Cancel requests skip the queue in
 * onStartCommand, flag the running loader or expander and stop the service.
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

/**
 * An {@link IntentService} subclass to manage playlists on a background thread.
 */

public class Audio154716_PlaylistManager extends IntentService {
    // IntentService actions
    private static final String ACTION_LOAD = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154716.PlaylistManager.action.LOAD";
    /**
     * Each action string selects a branch in onHandleIntent; CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_EXPAND = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154716.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154716.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154716.PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154716.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process for these action strings get them.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154716.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154716.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154716.PlaylistManager.broadcast.ERROR";

    // IntentService parameters
    private static final String EXTRA_FILENAME = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra: a value of zero or below turns off the staleness check in
     * loadPlaylist, while an intent without this extra gets a one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras name string-array resources read during expansion. They default to 0 when
     * absent, and getStringArray throws Resources.NotFoundException for an id that does not exist,
     * so an expand request needs all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
     * saved under that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";

    // Persistent status
    private static final String PREFS_NAME = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154716.PlaylistManager";
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * broadcastError and the NOT_LOADED broadcast copy its name into EXTRA_STATUS, so they must
     * run after the matching setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loading and expanding
    private static Playlist loadedPlaylist;
    /**
     * These hold the loader and expander of the task in progress, replaced at the start of each
     * load, save or expand. They are volatile so onStartCommand and onDestroy on the main thread
     * can reach the current one to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * A cancel request sets this on the main thread, and the worker checks it after a load and
     * before an expand. Once set it stays true for this service instance, so later loads and
     * expands in the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onStartCommand or onHandleIntent, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio154716_PlaylistManager() {
        super("Audio154716_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist with the given parameters.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent intent = null;
        // The intent is explicit, naming this class, and its action routes it to the load branch
        // of onHandleIntent.
        intent = new Intent(ACTION_LOAD, null, context, Audio154716_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 disables the staleness check, so a load from this intent yields the
        // playlist and FRESH unless the load fails, is cancelled or throws.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Only a fresh load is
     * built.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        // This local status shadows the field. It only collects the outcome of a caught exception
        // and is applied after the try; other outcomes set the status directly.
        PlaylistStatus status = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before load runs, so the age below is measured from the start
                // of the load, not its end.
                final long currentTime = System.currentTimeMillis();

                playlistLoader.load(this, playlistFilename);

                // A cancel leaves the status as the caller set it, LOADING in onHandleIntent.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // The playlist is still null here. The caller tells the cancel case apart by
                    // asking the loader.
                    return playlist;
                }

                // With maxAge 86400000 and a timestamp 90000000 ms before currentTime, age is
                // 90000000, which is past the limit, so STALE is set and null returned. A
                // timestamp later than currentTime gives a negative age, which is also STALE.
                final long age = currentTime - playlistLoader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, distinct from other I/O errors; this
                // catch must stay ahead of its parent IOException.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }

    // Reads the last persistent status
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf requires the stored text to be exactly a PlaylistStatus constant name, as
            // setStatus writes it; any other text throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Gets the PlaylistManager's shared preferences namespace
    static public String getPrefsName() {
        // Lets other code open the same preferences file in which setStatus keeps the STATUS key.
        return PREFS_NAME;
    }

    /**
     * Replaces the static playlist that expand and save work on and that getLoadedPlaylist
     * returns. Because it is static, it is shared by every instance of the service and outlives
     * each one.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Saves a playlist to the given file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast carrying the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist for writing and is stored in the shared field, where
        // onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            // SAVED is set only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);

            // Notify listeners that the playlist has been saved
            final Intent broadcastIntent = new Intent();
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

    // Sets the last persistent status
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                // The status is stored as its enum constant name, which readStatus parses back
                // with valueOf.
                settingsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                settingsEditor.commit();
            }
        }
    }

    // Broadcasts an error with the given playlist id or filename
    private void broadcastError(String filename, String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers set the error status first. A null filename or
        // id is left out of the intent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the loaded playlist.
     *
     * @return the loaded playlist, or null if none loaded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context
     * without the service instance and report the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked CANCELLED unless a save is under way, which lets a
        // save finish. The expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so a bad filename ends with
                // ERROR_LOADING rather than LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                // A cancel can arrive at any point during loadPlaylist. If the service flag, the
                // loader or a left-over expander reports it, the result is dropped and
                // CANCELLED_LOADING goes out as an error. A loader cancelled mid-load returns null
                // with the status still LOADING, which this branch then replaces.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Let's notify listeners that the playlist has been loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // A reference to the loaded playlist is also saved for global access
                            loadedPlaylist = playlist;
                            // AudioService is handed the playlist before any listener hears of it.
                            AudioService.onPlaylistLoaded(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Failed, stale and not-found loads end here. The status that loadPlaylist
                        // set is carried in EXTRA_STATUS so receivers can tell these cases apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static loaded playlist. With none loaded, it ends with
                // ERROR_EXPANDING and an error that carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    // The id is captured here because the later error broadcasts use it.
                    final String playlistId = playlist.id;
                    Resources resources = null;
                    String[] tracks = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and if the flag is set, savePlaylist then fails with ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point stops the expand before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    tracks = resources.getStringArray(filesId);
                                    titles = resources.getStringArray(titlesId);
                                    descriptions = resources.getStringArray(descriptionsId);
                                    trackTypes = resources.getStringArray(trackTypesId);

                                    // The new expander copies the folder and media fields of the
                                    // loaded playlist, since only the id and title go through its
                                    // constructor.
                                    playlistExpander.folderPath = playlist.folderPath;
                                    playlistExpander.folderName = playlist.folderName;
                                    playlistExpander.mediaPath = playlist.mediaPath;
                                    playlistExpander.mediaType = playlist.mediaType;
                                    expandedPlaylist = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (playlistExpander != null) {
                        // A cancel during addTracks or build takes precedence over any result, so
                        // neither AudioService nor listeners receive a cancelled expansion.
                        if (playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Let's notify listeners that the playlist has been expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the static one, so a later save or
                            // expand uses it.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on this thread after the expanded broadcast, so receivers
                        // see PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or a null or
                // empty filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // ACTION_CANCEL is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would only reach it
            // after the running task finished. The flag and the loader state are set before the
            // intent is queued.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels whatever is still pending
                // or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on to IntentService and queued, and onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
