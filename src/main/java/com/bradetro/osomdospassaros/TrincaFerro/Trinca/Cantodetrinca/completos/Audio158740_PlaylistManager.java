/*
 * Runs playlist work off the main thread as a queued background service with three jobs: loading a
 * playlist file, expanding the loaded playlist with tracks from string-array resources, and saving
 * a playlist to a file. Each job runs in onHandleIntent, which calls setStatus at its steps and
 * reports the outcome through local broadcasts. The last loaded or expanded playlist lives in a
 * static field, so other code in the package can read it with getLoadedPlaylist. The static status
 * helpers read the status from shared preferences. A cancel request is caught in onStartCommand
 * before it reaches the queue, setting flags that the running job checks after its loader or
 * expander returns.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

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

public class Audio158740_PlaylistManager
        extends IntentService {
    /**
     * Actions are built from this prefix, and broadcast names from it plus "broadcast"; receivers
     * must register for these exact strings.
     */
    private static final String WHEELS_ACTION_PREFIX = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158740.PlaylistManager.";
    private static final String WHEELS_BROADCAST_PREFIX = WHEELS_ACTION_PREFIX + "broadcast";
    private static final String WHEELS_EXTRA_PREFIX = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.";
    /**
     * Status is kept in this preferences file, so the static helpers can read it without a running
     * service instance.
     */
    private static final String WHEELS_PREF_FILE = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158740.PlaylistManager";
    private static final String WHEELS_PREF_STATUS = "STATUS";
    private static final String WHEELS_ACTION_LOAD = WHEELS_ACTION_PREFIX + "action.LOAD";
    private static final String WHEELS_ACTION_EXPAND = WHEELS_ACTION_PREFIX + "action.EXPAND";
    private static final String WHEELS_ACTION_SAVE = WHEELS_ACTION_PREFIX + "action.SAVE";
    private static final String WHEELS_ACTION_CANCEL = WHEELS_ACTION_PREFIX + "action.CANCEL";
    private static final String WHEELS_BROADCAST_PLAYLIST_LOADED = WHEELS_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String WHEELS_BROADCAST_PLAYLIST_NOT_LOADED = WHEELS_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String WHEELS_BROADCAST_PLAYLIST_EXPANDED = WHEELS_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String WHEELS_BROADCAST_PLAYLIST_SAVED = WHEELS_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String WHEELS_BROADCAST_ERROR = WHEELS_BROADCAST_PREFIX + ".ERROR";
    private static final String WHEELS_EXTRA_FILENAME = WHEELS_EXTRA_PREFIX + "FILENAME";
    private static final String WHEELS_EXTRA_MAX_AGE_MS = WHEELS_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String WHEELS_EXTRA_STATUS = WHEELS_EXTRA_PREFIX + "STATUS";
    private static final String WHEELS_EXTRA_PLAYLIST_ID = WHEELS_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String WHEELS_EXTRA_FILES_RES_ID = WHEELS_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String WHEELS_EXTRA_TITLES_RES_ID = WHEELS_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String WHEELS_EXTRA_DESCRIPTIONS_RES_ID = WHEELS_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String WHEELS_EXTRA_TRACK_TYPES_RES_ID = WHEELS_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String WHEELS_EXTRA_SAVE_AFTER_EXPANDING = WHEELS_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so a playlist loaded by one service instance remains visible to later instances and
     * to callers in the package.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Holds the loader of the current load or save; savePlaylist replaces it, so after a save it
     * no longer refers to the loader used for loading.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; load and expand check it after or before
     * their work.
     */
    private volatile boolean cancelled;

    public Audio158740_PlaylistManager() {
        super("Audio158740_PlaylistManager");
    }

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist (maxAge > 0 fails),
     * so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent (WHEELS_ACTION_LOAD, null, context, Audio158740_PlaylistManager.class);
        intent.putExtra (WHEELS_EXTRA_FILENAME, filename);
        intent.putExtra (WHEELS_EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate ();
        // Created here so every broadcast in onHandleIntent and the helper methods has a manager
        // to send through.
        this.broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save under way is not marked
        // cancelled when the service is destroyed.
        boolean cancelLoader = this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending () || this.loader.isRunning ());
        if (cancelLoader) {
            this.loader.state = LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning () || this.expander.isPending ())) {
            this.expander.cancel ();
        }
        super.onDestroy ();
    }

    /**
     * Runs on the main thread for each start, so a cancel takes effect at once instead of waiting
     * behind the job that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The loader and expander are only flagged here; the worker thread sees the flags when its
        // current call returns.
        if (intent != null && WHEELS_ACTION_CANCEL.equals (intent.getAction ())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel ();
            }
            this.stopSelf ();
        }
        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadcastIntent;
            String action = intent.getAction ();
            if (WHEELS_ACTION_LOAD.equals (action)) {
                this.setStatus (PlaylistStatus.LOADING);
                String filename = intent.getStringExtra (WHEELS_EXTRA_FILENAME);
                // When the extra is absent the default is 86400000 ms, i.e. 24 hours;
                // createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra (WHEELS_EXTRA_MAX_AGE_MS, 86400000L);
                // An empty or null name ends the job with ERROR_LOADING and an error broadcast
                // that carries no filename extra when the name is null.
                boolean noFilename = filename == null || "".equals (filename);
                if (noFilename) {
                    this.setStatus (PlaylistStatus.ERROR_LOADING);
                    this.broadcastError (filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist (filename, maxAge);
                // Because && binds tighter than ||, this reads as cancelled, or (loader exists and
                // is cancelled).
                boolean wasCancelled = this.cancelled || this.loader != null && this.loader.isCancelled ();
                // An expander cancelled during an earlier expand also blocks this load from being
                // reported as loaded.
                boolean proceed = !wasCancelled && (this.expander == null || !this.expander.isCancelled ());
                if (!proceed) {
                    this.setStatus (PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError (filename, null);
                    return;
                }
                // The status extra carries whatever loadPlaylist set: NOT_FOUND, STALE or
                // ERROR_LOADING.
                if (playlist == null) {
                    broadcastIntent = new Intent ();
                    broadcastIntent.setAction (WHEELS_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory ("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra (WHEELS_EXTRA_STATUS, this.status.name ());
                    broadcastIntent.putExtra (WHEELS_EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast (broadcastIntent);
                    return;
                }
                broadcastIntent = new Intent ();
                broadcastIntent.setAction (WHEELS_BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory ("android.intent.category.DEFAULT");
                // The static copy is set before AudioService is told and before the broadcast, so
                // receivers that call getLoadedPlaylist see the new playlist.
                loadedPlaylist = playlist;
                AudioService.onPlaylistLoaded (playlist);
                broadcastIntent.putExtra (WHEELS_EXTRA_FILENAME, filename);
                broadcastIntent.putExtra (WHEELS_EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast (broadcastIntent);
                return;
            }
            if (WHEELS_ACTION_EXPAND.equals (action)) {
                Resources resources;
                this.setStatus (PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already loaded; with none, the job ends with
                // ERROR_EXPANDING and an error broadcast with no extras besides the status.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError (null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Resource ids default to 0 when the extra is missing; the four arrays are passed
                // to addTracks together.
                int filesResId = intent.getIntExtra (WHEELS_EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra (WHEELS_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra (WHEELS_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra (WHEELS_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra (WHEELS_EXTRA_FILENAME);
                // A null filename passes this test (the "".equals call is false), so saving may
                // still be attempted and then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals (filename) && intent.getBooleanExtra (WHEELS_EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Checked before any resources are read, so a cancel that arrives before this
                // point skips the expansion work.
                if (this.cancelled) {
                    this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError (null, playlist.id);
                    return;
                } else if ((resources = this.getResources ()) != null) {
                    // A new expander is created for each expand, seeded with the id and title of
                    // the loaded playlist; the other fields are copied below.
                    this.expander = new PlaylistExpander (playlist.id, playlist.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray (filesResId);
                        String[] titles = resources.getStringArray (titlesResId);
                        String[] descriptions = resources.getStringArray (descriptionsResId);
                        String[] trackTypes = resources.getStringArray (trackTypesResId);
                        PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.name = playlist.name;
                        playlistExpander.description = playlist.description;
                        playlistExpander.ownerId = playlist.ownerId;
                        playlistExpander.trackType = playlist.trackType;
                        expandedPlaylist = playlistExpander.addTracks (files, titles, descriptions, trackTypes).build ();
                    }
                }
                // A cancel that arrives while addTracks or build runs is seen here, and the result
                // is dropped even if one was built.
                if (this.expander != null && this.expander.isCancelled ()) {
                    this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError (null, playlistId);
                    return;
                }
                // This null case is reached when getResources returned null or no playlist was
                // built.
                if (expandedPlaylist == null) {
                    this.setStatus (PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError (null, playlistId);
                    return;
                }
                this.setStatus (PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which replaces the static copy
                // just below.
                AudioService.onPlaylistExpanded (expandedPlaylist);
                if (expandedPlaylist != null) {
                    broadcastIntent = new Intent ();
                    broadcastIntent.setAction (WHEELS_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory ("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the loaded one, so a later SAVE action writes
                    // the expanded version.
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra (WHEELS_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast (broadcastIntent);
                }
                // The save runs on this same worker thread after the expanded broadcast, so
                // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                if (saveAfterExpanding) {
                    this.savePlaylist (expandedPlaylist, filename);
                }
                return;
            }
            if (WHEELS_ACTION_SAVE.equals (action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or name is
                // missing.
                this.setStatus (PlaylistStatus.SAVING);
                String filename = intent.getStringExtra (WHEELS_EXTRA_FILENAME);
                this.savePlaylist (loadedPlaylist, filename);
                return;
            }
            if (WHEELS_ACTION_CANCEL.equals (action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on every failure; the reason is held in status (ERROR_LOADING, STALE,
     * NOT_FOUND), except on cancel, where status stays LOADING for the caller to change.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new PlaylistLoader ();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before load, so a slow load does not make the file look older
                // than it is.
                long now = System.currentTimeMillis ();
                this.loader.load (this, filename);
                if (this.loader.isCancelled ()) {
                    return null;
                }
                if (this.loader.hasFailed ()) {
                    this.setStatus (PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - this.loader.timestamp;
                // A timestamp later than now (negative age) also counts as stale; e.g. maxAge 1000
                // with a timestamp 1500 ms back gives age 1500 > 1000, so STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus (PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after getPlaylist returns, so an exception thrown there falls
                // to the catch blocks below.
                playlist = this.loader.getPlaylist (this);
                this.setStatus (PlaylistStatus.FRESH);
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException) {
                // The returned playlist is still null here, because the assignment above is only
                // reached after a successful load.
                this.setStatus (PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException iOException) {
                iOException.printStackTrace ();
                this.setStatus (PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return null;
    }

    /**
     * A missing playlist or filename is reported at once with ERROR_SAVING, and no file is
     * touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean invalid = playlist == null || filename == null || "".equals (filename);
        if (invalid) {
            this.setStatus (PlaylistStatus.ERROR_SAVING);
            this.broadcastError (filename, null);
            return;
        }
        this.setStatus (PlaylistStatus.SAVING);
        // The loader is built around the playlist to write, and onDestroy does not cancel it while
        // status is SAVING.
        this.loader = new PlaylistLoader (playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // SAVED and the saved broadcast come only after save returns without an IOException.
            this.loader.save (this, filename);
            this.setStatus (PlaylistStatus.SAVED);
            Intent intent = new Intent ();
            intent.setAction (WHEELS_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory ("android.intent.category.DEFAULT");
            intent.putExtra (WHEELS_EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast (intent);
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace ();
            this.setStatus (PlaylistStatus.ERROR_SAVING);
            this.broadcastError (filename, null);
            return;
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this so the
     * error carries the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent ();
        intent.setAction (WHEELS_BROADCAST_ERROR);
        intent.addCategory ("android.intent.category.DEFAULT");
        // Null filename or playlist id are left out instead of being put in as null extras.
        intent.putExtra (WHEELS_EXTRA_STATUS, this.status.name ());
        if (filename != null) {
            intent.putExtra (WHEELS_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra (WHEELS_EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast (intent);
    }

    /**
     * The field is set before the preferences write, so this service's own checks see the change
     * even if the write is slow.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences (WHEELS_PREF_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit ();
            if (editor != null) {
                editor.putString (WHEELS_PREF_STATUS, playlistStatus.name ());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns reads the new value.
                editor.commit ();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; PlaylistStatus.valueOf throws if the stored
     * string does not match a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences (WHEELS_PREF_FILE, Context.MODE_PRIVATE);
        PlaylistStatus status = playlistStatus;
        if (sharedPreferences != null) {
            status = playlistStatus;
            if (sharedPreferences.contains (WHEELS_PREF_STATUS)) {
                status = PlaylistStatus.valueOf (sharedPreferences.getString (WHEELS_PREF_STATUS, playlistStatus.name ()));
            }
        }
        return status;
    }

    /**
     * True for LOADING or EXPANDING, the two states where a loaded playlist is being produced.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus (contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING; EXPANDING counts both here and in isBusy.
     */
    static boolean isWorking(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus (contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus (contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers build action strings that match those this service handles.
     */
    public static String getActionPrefix() {
        return WHEELS_ACTION_PREFIX;
    }

    /**
     * Returns the playlist from the last successful load or expand, or whatever setLoadedPlaylist
     * last stored; null before any of these.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaces the static copy, which the next EXPAND or SAVE action then uses.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
