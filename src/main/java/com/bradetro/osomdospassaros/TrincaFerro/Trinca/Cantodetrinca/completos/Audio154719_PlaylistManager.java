/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread and
 * reports each outcome as a local broadcast whose action starts with PREFIX. Each step records a
 * PlaylistStatus in the volatile status field and in private SharedPreferences, so other
 * components can poll progress through static readers such as isLoadingOrExpanding. A successful
 * LOAD or EXPAND stores its playlist in a static field that later EXPAND and SAVE intents read, so
 * a LOAD must come first. CANCEL is seen in onStartCommand on the main thread, which sets flags
 * that onHandleIntent checks after loading or expanding.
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

public class Audio154719_PlaylistManager extends IntentService {
    // Prefix of the actions and broadcasts handled by this service
    private static final String PREFIX = "com.studioexample.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154719.PlaylistManager.";
    // Prefix of the intent extras
    private static final String EXTRA_PREFIX = "com.studioexample.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.";
    /**
     * SharedPreferences file that holds the single STATUS key written by setStatus and read by
     * readStatus.
     */
    private static final String PREFERENCES_NAME = "com.studioexample.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154719.PlaylistManager";
    /**
     * Static, so it is shared by every instance of the service and by static callers; it stays
     * null until a playlist is stored through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
     * while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL start command and never reset, so for the rest of this instance any
     * LOAD or EXPAND it handles ends in a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Copy of the last value given to setStatus; broadcasts put its name in extra.STATUS, and
     * onDestroy reads it to leave a save alone.
     */
    private volatile PlaylistStatus status;

    public Audio154719_PlaylistManager() {
        super("Audio154719_PlaylistManager");
        // Only the in-memory field is set here; preferences keep the last persisted value until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillisecs > 0; without this extra, onHandleIntent would use 24 hours (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio154719_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the STATUS key is absent. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus playlistStatus = defaultStatus;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String statusName = sharedPreferences.contains("STATUS") ? sharedPreferences
                    .getString("STATUS", defaultStatus.name()) : defaultStatus.name();
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns the playlist, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING. On
     * cancellation it returns null and leaves the status at LOADING, and the caller then reports
     * the cancel.
     */
    private Playlist loadPlaylist(String playlistFilename,
                                  long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // call and not from its end.
                long now = System.currentTimeMillis();
                this.loader.load(this, playlistFilename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // Returns null, changing the status only on a failure; onHandleIntent then reports
                    // either CANCELLED_LOADING or a not-loaded broadcast.
                    return playlist;
                }

                long lastModified = loader.timestamp;
                long age = now - lastModified;

                // Example: now 10,000, timestamp 4,000 and max age 5,000 give an age of 6,000,
                // which is over the limit, so the playlist is STALE. A negative age (a timestamp
                // in the future) is also stale.
                if (maxAgeMillisecs > 0
                        && (age < 0
                        || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio154719_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; broadcastError
     * leaves out the filename extra only when it is null, so an empty name is still sent.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null
                || playlistFilename == null
                || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader with one that wraps this playlist; because the status is now
        // SAVING, onDestroy will not cancel it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    EXTRA_PREFIX + "extra.FILENAME",
                    playlistFilename);
            this.broadcastManager.sendBroadcast(intent);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * The static queries read the persisted status rather than the field, so any ContextWrapper in
     * the app can ask without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a receiver that calls readStatus after the broadcast that
     * follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present; the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_PREFIX + "extra.STATUS", this.status.name());
        if (playlistFilename != null) {
            intent.putExtra(
                    EXTRA_PREFIX + "extra.FILENAME",
                    playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    EXTRA_PREFIX + "extra.PLAYLIST_ID",
                    playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every broadcast path uses broadcastManager, so the handlers depend on onCreate having run
     * first.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // Abort any work still running, unless a save is in progress
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
     * onHandleIntent is busy with another intent; the CANCEL is still passed to super and reaches
     * the empty branch later.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((PREFIX + "action.CANCEL")
                    .equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, and dispatches on the
     * action.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((PREFIX + "action.LOAD")
                    .equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra(EXTRA_PREFIX
                                + "extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_PREFIX
                                + "extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000L);

                // An empty or missing filename ends with ERROR_LOADING and an error broadcast, and
                // loadPlaylist is never called.
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loadPlaylist, so a cancel that arrives during the load overrides
                // whatever status the load set. An expander cancelled by an earlier EXPAND on this
                // instance also counts.
                if (cancelled
                        || (loader != null && loader
                                .isCancelled())
                        || (this.expander != null && this.expander
                                .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reached when the load returned null without a cancel; the status extra then
                // carries what loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast
                            .setAction(PREFIX
                                    + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            EXTRA_PREFIX + "extra.STATUS",
                            this.status.name());
                    broadcast.putExtra(
                            EXTRA_PREFIX
                                    + "extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast
                            .setAction(PREFIX
                                    + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so receivers can already read
                    // it through getCurrentPlaylist.
                    Audio154719_PlaylistManager.setCurrentPlaylist(playlist);
                    AudioService.onPlaylistLoaded(playlist);
                    broadcast.putExtra(
                            EXTRA_PREFIX
                                    + "extra.FILENAME", filename);
                    broadcast.putExtra(
                            EXTRA_PREFIX
                                    + "extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((PREFIX + "action.EXPAND")
                    .equals(action)) {
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String saveFilename = null;
                boolean saveAfterExpanding = false;
                Resources resources = null;
                Playlist maybeExpandedPlaylist = null;
                // A local copy of the static field, so a playlist stored by another thread during
                // expansion does not change this run.
                Playlist currentPlaylist = Audio154719_PlaylistManager.currentPlaylist;
                String currentPlaylistId = currentPlaylist == null ? null
                        : currentPlaylist.id;

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist stored earlier; without one it fails with no
                // filename or id in the error.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each resource id falls back to 0 when its extra is missing.
                filesResId = intent
                        .getIntExtra(
                                EXTRA_PREFIX
                                        + "extra.FILES_RES_ID",
                                0);
                titlesResId = intent
                        .getIntExtra(
                                EXTRA_PREFIX
                                        + "extra.TITLES_RES_ID",
                                0);
                descriptionsResId = intent
                        .getIntExtra(
                                EXTRA_PREFIX
                                        + "extra.DESCRIPTIONS_RES_ID",
                                0);
                trackTypesResId = intent
                        .getIntExtra(
                                EXTRA_PREFIX
                                        + "extra.TRACK_TYPES_RES_ID",
                                0);
                saveFilename = intent
                        .getStringExtra(EXTRA_PREFIX
                                + "extra.FILENAME");
                // An empty filename turns the save off, but a null filename still reads the flag;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                saveAfterExpanding = "".equals(saveFilename) ? false
                        : intent
                                .getBooleanExtra(
                                        EXTRA_PREFIX
                                                + "extra.SAVE_AFTER_EXPANDING",
                                        false);
                // Checked before any resources are read, so a cancel received earlier skips the
                // whole expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    maybeExpandedPlaylist = null;
                    return;
                } else if (currentPlaylist != null) {
                    resources = getResources();
                    if (resources == null) {
                        maybeExpandedPlaylist = null;
                    } else {
                        // The expander takes the current playlist's id and name, and the lines
                        // below copy its description, category, author and artwork.
                        this.expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.name
                        );
                        if (this.expander == null) {
                            maybeExpandedPlaylist = null;
                        } else {
                            String[] files = resources
                                    .getStringArray(
                                            filesResId);
                            String[] titles = resources
                                    .getStringArray(
                                            titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(
                                            descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(
                                            trackTypesResId);
                            this.expander.description = currentPlaylist.description;
                            this.expander.category = currentPlaylist.category;
                            this.expander.author = currentPlaylist.author;
                            this.expander.artwork = currentPlaylist.artwork;
                            maybeExpandedPlaylist = this.expander
                                    .addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                } else {
                    maybeExpandedPlaylist = null;
                }

                // Expander cancellation is checked after build, and the error carries the id
                // captured before expansion began.
                if (this.expander != null
                        && this.expander
                                .isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                            currentPlaylistId);
                    return;
                }

                if (maybeExpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            currentPlaylistId);
                } else {
                    // Order: status EXPANDED, AudioService notified, static playlist replaced,
                    // broadcast sent, then the optional save, which moves the persisted status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService
                            .onPlaylistExpanded(maybeExpandedPlaylist);
                    if (maybeExpandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction(PREFIX
                                        + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio154719_PlaylistManager.setCurrentPlaylist(maybeExpandedPlaylist);
                        broadcast.putExtra(
                                EXTRA_PREFIX
                                        + "extra.PLAYLIST_ID",
                                maybeExpandedPlaylist.id);
                        this.broadcastManager
                                .sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(maybeExpandedPlaylist, saveFilename);
                    }
                }
            } else if ((PREFIX + "action.SAVE")
                    .equals(action)) {
                // Saves whatever playlist is stored in the static field; if none has been loaded
                // or expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(Audio154719_PlaylistManager.currentPlaylist, filename);
            } else if ((PREFIX + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio154719_PlaylistManager.currentPlaylist;
    }
}
