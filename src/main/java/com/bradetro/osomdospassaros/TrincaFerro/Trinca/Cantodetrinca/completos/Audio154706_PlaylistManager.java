/*
 * Runs playlist loading, expansion and saving as queued background work of an IntentService,
 * driven by LOAD, EXPAND, SAVE and CANCEL intents. onHandleIntent dispatches each queued intent on
 * the worker thread to loadPlaylist, savePlaylist or the inline expand step, and reports each
 * outcome through in-process local broadcasts. setStatus keeps progress as a PlaylistStatus, both
 * in a volatile field and in private shared preferences, so the static status helpers can read it
 * from any context. The loaded or expanded playlist lives in a static field shared across service
 * instances, and EXPAND and SAVE work on whatever was last stored there. CANCEL is caught in
 * onStartCommand on the main thread, so it takes effect while queued work is still running.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154706_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all begin with the string getPrefix returns; onHandleIntent
     * compares them with equals, so the exact text matters.
     */
    static final String ACTION_CANCEL = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager.action.SAVE";
    /**
     * Broadcasts go out only through LocalBroadcastManager, so only receivers registered in this
     * process get them, and each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ERROR = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix without Audio154706, so they can't be built from getPrefix.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Also names the private shared-preferences file that holds the status under the key STATUS.
     */
    static final String PLAYLIST_MANAGER_ID = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so later LOAD and EXPAND intents handled by the same instance also end as
     * cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a destroyed service instance; it is set by a successful LOAD, a
     * successful EXPAND or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory mirror of the stored status; broadcastError and the not-loaded broadcast send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced on each load or save (and the expander on each expand); volatile so onStartCommand
     * and onDestroy on the main thread see the one currently in use and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio154706_PlaylistManager() {
        super("Audio154706_PlaylistManager");
        // Only the field starts at UNKNOWN; preferences keep the value left by an earlier instance
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist checks age only when
     * maxAge is above 0; an intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio154706_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds the file missing, hits an IOException
     * or finds the data stale; each case except a cancel records a status that onHandleIntent
     * reports.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long age;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus loadError;
            try {
                // Time is taken before load so a slow load does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // Loading was cancelled or did not complete; a cancel leaves the status as it is
                    return playlist;
                }
                // Verify age (if maxAge set)
                age = now - loader.timestamp;
                // Example: maxAge 86400000 (one day) and a timestamp two days old give age
                // 172800000, which exceeds maxAge, so the result is STALE and null; a timestamp in
                // the future gives a negative age and is also stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Playlist is stale
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException e) {
                loadError = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadError = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadError);
        }
        return playlist;
    }


    /**
     * Reads preferences rather than the field, so it works from any component even with no service
     * instance; valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154706.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE use without running a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast;
     * success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so a cancel from onStartCommand can reach it, though
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is already stored when the broadcasts that
     * follow each setStatus call are sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever the status field holds, so callers must call setStatus first; filename and
     * playlist id are attached only when non-null.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status and are true only for the listed in-progress states.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path uses it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless a save is in progress, so
        // a save is not cut short when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Loader is still loading or saving, and it needs to be cancelled
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // expander is still expanding; cancel it
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends handling with no status change and no broadcast.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age is one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over every other outcome; the expander may be one left from an
                // earlier EXPAND in this instance, and its cancelled state also turns this load
                // into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is updated before the broadcast so receivers calling
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                // A missing or empty filename is reported as ERROR_LOADING without trying to load.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            String playlistId = null;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // Resource ids default to 0; getStringArray throws Resources.NotFoundException for
                // an id it can't find, so callers must pass all four array ids.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty; a null filename
                // passes this test and then fails inside savePlaylist as ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filenameToSave)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel received before expansion starts ends here with no expander built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (playlist != null && resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] types = resources.getStringArray(typesId);
                            // Copies the source playlist's metadata so the expanded playlist keeps
                            // it; only the tracks come from the resource arrays.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.notes = playlist.notes;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                    types).build();
                        }
                    }
                }
                // A cancel that reached the expander during addTracks is reported as cancelled
                // even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Status is EXPANDED before the broadcast, and the expanded playlist
                        // replaces the current one so later SAVE intents write it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist overwrites the status with SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final stored state.
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }

                    }
                }
            } else {
                // Without a current playlist there is nothing to expand, so the error broadcast
                // carries no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the static playlist holds, which may come from a LOAD, an EXPAND or
            // setCurrentPlaylist.
            setStatus(PlaylistStatus.SAVING);
            Playlist p = getCurrentPlaylist();
            String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filenameToSave);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancelling does not wait behind
        // queued work; the flag, loader and expander are all marked so both the in-progress step
        // and later checks see the cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
