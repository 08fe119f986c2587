/*
 * Runs playlist load, save and expand requests on an IntentService worker thread, one at a time.
 * It keeps the current playlist in a static field so it outlives each short-lived service
 * instance, and reports outcomes to clients through LocalBroadcastManager. Every status change is
 * written both to a volatile field and to private SharedPreferences under "STATUS", so the static
 * isLoading, isSaving and isExpanding queries work from any context without a running service. A
 * CANCEL intent is caught in onStartCommand on the main thread; it flags the loader and expander,
 * and onHandleIntent checks those flags once its blocking work returns. Save and expand act on the
 * stored playlist, so a load or setPlaylist must come first, or they end with an error broadcast.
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

public class Audio154690_PlaylistManager extends IntentService {
    public Audio154690_PlaylistManager() {
        // The name given to IntentService is the name of its worker thread.
        super("Audio154690_PlaylistManager");
    }
    /**
     * Prefix for every action, broadcast, extra and preference name below. It is a fixed string,
     * not taken from the class's package, so senders and receivers must use these constants.
     */
    private static final String PACKAGE_NAME =
            "com.sampledev.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.";

    private static final String ACTION_PATH = "Audio154690.PlaylistManager.action";
    private static final String BROADCAST_PATH =
            "Audio154690.PlaylistManager.broadcast";

    /**
     * Name of the SharedPreferences file where setStatus stores the status and getStatus reads it
     * back.
     */
    private static final String PREFERENCES_PATH =
            PACKAGE_NAME + "Audio154690.PlaylistManager";


    private static final String EXTRA_PATH = "PlaylistManager.extra";

    // Actions
    private static final String ACTION_LOAD =
            PACKAGE_NAME + ACTION_PATH + ".LOAD";
    private static final String ACTION_SAVE =
            PACKAGE_NAME + ACTION_PATH + ".SAVE";
    private static final String ACTION_EXPAND =
            PACKAGE_NAME + ACTION_PATH + ".EXPAND";
    private static final String ACTION_CANCEL =
            PACKAGE_NAME + ACTION_PATH + ".CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_NAME + BROADCAST_PATH + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + BROADCAST_PATH + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_NAME + BROADCAST_PATH + ".PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_NAME + BROADCAST_PATH + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
            PACKAGE_NAME + BROADCAST_PATH + ".ERROR";

    // Extras
    private static final String EXTRA_FILENAME =
            PACKAGE_NAME + EXTRA_PATH + ".FILENAME";
    private static final String EXTRA_STATUS =
            PACKAGE_NAME + EXTRA_PATH + ".STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE_NAME + EXTRA_PATH + ".MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            PACKAGE_NAME + EXTRA_PATH + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            PACKAGE_NAME + EXTRA_PATH + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE_NAME + EXTRA_PATH + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE_NAME + EXTRA_PATH + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            PACKAGE_NAME + EXTRA_PATH + ".PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE_NAME + EXTRA_PATH + ".SAVE_AFTER_EXPANDING";


    // Default time interval between loads, in millisecs.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

    /**
     * Static so the playlist survives across service instances; IntentService stops itself when
     * its queue is empty, and a later intent may create a new instance.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this field on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; the main thread reads it to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each expand; the main thread reads it to call cancel().
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so any later load or expand handled by
     * this same instance reports cancellation. A new instance starts with false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The returned prefix starts every ACTION_ and BROADCAST_ name, since both path constants
     * begin with "Audio154690.PlaylistManager.". The EXTRA_ names do not start with it.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + "Audio154690.PlaylistManager.";
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    static void setPlaylist(Playlist listIn) {
        loadedPlaylist = listIn;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus call even after the service has
     * stopped. It returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException
     * for a stored string that names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextIn) {
        PlaylistStatus statusOut = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextIn.getSharedPreferences(PREFERENCES_PATH,
                        Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            statusOut = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return statusOut;
    }

    /**
     * Because this reads persisted state, EXPANDING stays reported if the process ends before the
     * expansion finishes.
     */
    static boolean isExpanding(ContextWrapper contextIn) {
        return getStatus(contextIn) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextIn) {
        PlaylistStatus statusTemp = getStatus(contextIn);

        // "Expanding" counts as loading.
        return statusTemp == PlaylistStatus.LOADING ||
                statusTemp == PlaylistStatus.EXPANDING;

    }

    static boolean isSaving(ContextWrapper contextIn) {
        PlaylistStatus statusTemp = getStatus(contextIn);

        // "Expanding" counts as saving.
        return statusTemp == PlaylistStatus.SAVING ||
                statusTemp == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist skip its staleness check, so any saved file is accepted. A
     * LOAD intent without this extra uses the 24-hour default instead.
     */
    static Intent createLoadIntent(Context contextIn, String fileNameIn) {
        Intent intentOut = null;

        // Load the playlist from a file, without a maximum age.
        intentOut = new Intent(ACTION_LOAD, null, contextIn,
                Audio154690_PlaylistManager.class);

        if (intentOut != null) {
            intentOut.putExtra(EXTRA_FILENAME, fileNameIn);
            intentOut.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        }

        return intentOut;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager. The framework calls onCreate before any
        // intent is delivered, so it is set before use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread. While a save is running, the loader is left alone so that save is
     * not marked cancelled. The expander is cancelled whatever the status is.
     */
    @Override
    public void onDestroy() {
        // Cancel any work in progress.

        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Cancellation is signalled by writing the loader's state field directly; the
                    // worker sees it through loader.isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // Call parent.
        super.onDestroy();
    }

    /**
     * Called on the single worker thread with one queued intent at a time, in arrival order. A
     * LOAD sent before an EXPAND therefore finishes before the expansion reads loadedPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Grab the type of work to be done.
            String action = intent.getAction();

            // Status becomes LOADING before the file name is checked, so even an empty name passes
            // through LOADING on its way to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                // Update status.
                setStatus(PlaylistStatus.LOADING);

                // Get the filename of the playlist to load.
                String fileNameTemp = intent.getStringExtra(EXTRA_FILENAME);

                // Get the maximum interval allowed before refreshing the
                // [cached] playlist.
                long maxAgeTemp =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name gives ERROR_LOADING and an error broadcast. With a null
                // name the broadcast carries no filename extra.
                if (fileNameTemp != null && !"".equals(fileNameTemp)) {
                    Playlist tempPlaylist =
                            loadPlaylist(fileNameTemp, maxAgeTemp);

                    // Checked after loading returns, because a cancel can arrive mid-load.
                    // Cancellation wins over a successful read: the result is dropped and
                    // loadedPlaylist keeps its old value. A cancelled expander left over from an
                    // earlier EXPAND in this instance also counts.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileNameTemp, null);
                    } else if (tempPlaylist != null) {
                        // Let any clients know about the nice, shiny new
                        // playlist.
                        Intent broadcastIntent = new Intent();

                        // Let the client know this was a load operation that
                        // was successful.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so a receiver that calls
                        // getPlaylist gets this new playlist.
                        loadedPlaylist = tempPlaylist;
                        AudioService.onPlaylistLoaded(tempPlaylist);

                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                fileNameTemp);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, tempPlaylist.id);


                        // Send the broadcast.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Let the client know the playlist could not be
                        // loaded.
                        Intent broadcastIntent = new Intent();

                        // Let the client know this was a load operation that
                        // was not successful.
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist explains the failure, usually STALE,
                        // NOT_FOUND or ERROR_LOADING. It can also be FRESH if the loader produced
                        // no playlist.
                        broadcastIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                fileNameTemp);

                        // Send the broadcast.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileNameTemp, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Update status.
                setStatus(PlaylistStatus.SAVING);

                // Get the filename of the playlist to be saved.
                String fileNameTemp = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is loaded now. If nothing is loaded, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(loadedPlaylist, fileNameTemp);
            } else if (ACTION_EXPAND.equals(action)) {
                // Update status.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the currently loaded playlist.
                Playlist currentPlaylist = loadedPlaylist;

                // With no loaded playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                if (currentPlaylist != null) {
                    String playlistIdTemp = currentPlaylist.id;

                    // The four ids default to 0. Callers must supply all of them, because
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // array.
                    int filesResIdTemp =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResIdTemp =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResIdTemp =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResIdTemp =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileNameTemp = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving requires the flag and a name other than "". A null name passes this
                    // test, since !"".equals(null) is true, and savePlaylist then rejects it with
                    // ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpandingTemp = !"".equals(fileNameTemp)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    Playlist expandedPlaylist = null;

                    // The early return leaves the status at CANCELLED_EXPANDING and skips the
                    // checks below.
                    if (cancelled) {
                        // If the service was already told to cancel before expansion,
                        // then don't do any work!
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Create the playlist expander.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);

                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(filesResIdTemp);
                                String[] titles =
                                        resources.getStringArray(titlesResIdTemp);
                                String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResIdTemp);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResIdTemp);

                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expander.description = currentPlaylist.description;
                                expander.language = currentPlaylist.language;

                                // Now, get that baby expanded!
                                expandedPlaylist =
                                        expander.addTracks(files, titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // Cancellation overrides any result, so loadedPlaylist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdTemp);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the playlist to the audio service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Let any clients know about the nice, shiny new playlist.
                        Intent broadcastIntent = new Intent();

                        // Let the client know this was an expand operation that
                        // was successful.
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                        // Replaces the stored playlist before the broadcast is sent, so receivers
                        // see the expanded version.
                        loadedPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);

                        // Send the broadcast.
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Runs after the EXPANDED broadcast. The status then moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING, and clients receive both
                        // broadcasts.
                        if (saveAfterExpandingTemp) {
                            savePlaylist(expandedPlaylist, fileNameTemp);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdTemp);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel therefore takes effect at once
     * instead of waiting behind queued work. The cancel intent is still passed to super and
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is young enough; in every other case it
     * returns null with the status already set. For example, with a max age of 86,400,000 ms and a
     * timestamp 100,000,000 ms old, the result is STALE and null. A timestamp later than now also
     * counts as stale. A max age of 0 skips the age test.
     */
    private Playlist loadPlaylist(String fileNameIn, long maxAgeMilliSecsIn) {
        Playlist playlistOut = null;
        PlaylistStatus statusTemp = PlaylistStatus.UNKNOWN;

        // Create a playlist loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before the load, so age is measured from the moment the request
                // started, not after the read.
                long nowMillis = System.currentTimeMillis();

                // FileNotFoundException is a subclass of IOException, so it is caught first and
                // reported as NOT_FOUND.
                loader.load(this, fileNameIn);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long millisecondsSinceLastLoad =
                            nowMillis - loader.timestamp;

                    if (maxAgeMilliSecsIn > 0 &&
                            (millisecondsSinceLastLoad < 0 ||
                                    millisecondsSinceLastLoad >
                                            maxAgeMilliSecsIn)) {
                        // Too much time has passed; the playlist is stale.
                        statusTemp = PlaylistStatus.STALE;
                        setStatus(statusTemp);
                    } else {
                        // The status is set only after the playlist is obtained.
                        playlistOut = loader.getPlaylist(this);

                        // Load was successful!
                        statusTemp = PlaylistStatus.FRESH;
                        setStatus(statusTemp);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // File not found!
                statusTemp = PlaylistStatus.NOT_FOUND;
                setStatus(statusTemp);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                // General problem reading from file.
                statusTemp = PlaylistStatus.ERROR_LOADING;
                setStatus(statusTemp);
            }
        }

        return playlistOut;
    }

    /**
     * A null or empty name, or no playlist, skips straight to ERROR_SAVING without passing through
     * SAVING. The new loader replaces the field, so a cancel during the save targets it.
     */
    private void savePlaylist(Playlist playlistToSaveIn,
                              String fileNameToSaveIn) {

        if (playlistToSaveIn != null &&
                fileNameToSaveIn != null &&
                !"".equals(fileNameToSaveIn)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlistToSaveIn);

            if (loader != null) {
                try {
                    loader.save(this, fileNameToSaveIn);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();

                    // Let the client know this was a save operation that was
                    // successful.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME,
                            fileNameToSaveIn);

                    // Send the broadcast.
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Returning here skips the shared error tail; an IOException falls through to
                    // it instead.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileNameToSaveIn, null);
    }

    /**
     * commit() writes synchronously, so getStatus called from another component sees the new value
     * as soon as this method returns.
     */
    private void setStatus(PlaylistStatus statusIn) {
        // First, update the immediate status.
        status = statusIn;

        // Next, update any preferences.
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_PATH,
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", statusIn.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers set the status first. For example, an
     * empty file name broadcasts ERROR_LOADING. Null arguments are left out of the extras.
     */
    private void broadcastError(String fileNameIn, String playlistIdIn) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileNameIn != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileNameIn);
        }

        if (playlistIdIn != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdIn);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
