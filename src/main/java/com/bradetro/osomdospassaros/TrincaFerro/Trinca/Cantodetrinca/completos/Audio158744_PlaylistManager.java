/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. It reports each
 * outcome through local broadcasts and keeps a status in SharedPreferences that other components
 * poll via readStatus. A load reads a file through PlaylistLoader, drops it if too old, stores it
 * in the static loadedPlaylist and tells AudioService. An expand builds a new playlist from that
 * stored one plus four string-array resources and can save it; a save writes loadedPlaylist to a
 * file. Cancel requests act on the main thread by flagging and cancelling the current loader or
 * expander, which the worker checks once they return.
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

public class Audio158744_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; an expand request reads it as input and a successful load or expand
     * replaces it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Also read by readStatus from other contexts; getPrefsName returns the same literal.
     */
    private static final String PREFS_NAME = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager";

    private static final String ACTION_LOAD = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The max age extra is zero, which turns off the staleness test in loadPlaylist, so any
     * readable file loaded through this intent counts as fresh.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio158744_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //noinspection PointlessArithmeticExpression
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0 * 24 * 60 * 60 * 1000L);
        return intent;
    }

    /**
     * Returns the same string as PREFS_NAME, letting code outside the class open the preferences
     * that hold the stored status.
     */
    public static String getPrefsName() {
        return "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158744.PlaylistManager";
    }

    public Audio158744_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio158744_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so it must exist before any request is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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
        // The cancel intent is still handed to the superclass and so queued, but onHandleIntent
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in use while status is SAVING is left alone; otherwise a pending or running
        // loader or expander is cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Stays null unless a load or expand produces a playlist, which decides between the
        // success and failure broadcasts.
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies zero.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: even if a playlist was read, a cancel flag
                    // or a cancelled loader or expander ends in CANCELLED_LOADING and an error
                    // broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before AudioService is told and before the broadcast goes
                            // out, so receivers that call getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null playlist without cancellation means the file was stale, missing
                        // or could not be read; the status extra carries which one loadPlaylist
                        // recorded.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by the last successful load or expand;
                // without one the request fails at once with ERROR_EXPANDING.
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // Each resource id falls back to 0 when its extra is missing, and 0 is not a
                    // valid resource id, so callers must pass all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename; a null filename passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Only the service-wide flag is checked here, before any work; a cancel
                    // arriving during expansion is caught afterwards through expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The new expander keeps the loaded playlist's id and title and copies
                            // its author, artwork, description and category, so the built result
                            // differs in the tracks added from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after build returns, so a cancel sent through onStartCommand during
                    // expansion still turns the result into CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This call and the broadcast below both carry the newly built playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the expanded playlist has replaced loadedPlaylist and been
                        // broadcast, so the saved playlist is the one receivers were told about.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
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
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; a null playlist or missing filename ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the age test
     * passes; other paths return null after recording NOT_FOUND, ERROR_LOADING or STALE, while a
     * cancelled load leaves status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward its
                // age.
                final long now = System.currentTimeMillis();
                loader.load(Audio158744_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: now = 10,000 and lastModified = 4,000 give an age of 6,000. A negative
                // age, meaning the file is newer than now, counts as stale.
                final long ageMillis = now - loader.timestamp;
                // A max age of zero or less disables the staleness check
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    // Only reached after the age check, so a stale file is never turned into a
                    // Playlist.
                    final Playlist playlist = loader.getPlaylist(Audio158744_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call elsewhere right after this sees the
        // new value; the field and the stored name change together.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Copies the status field at call time, so callers set the error status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Rejects a null or empty filename or a null playlist with ERROR_SAVING and an error
     * broadcast; otherwise a loader wrapping the playlist writes it, and only a successful write
     * sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (filename != null && !"".equals(filename) && playlist != null) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader so onDestroy sees it and, with status SAVING, does not
            // cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Audio158744_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
