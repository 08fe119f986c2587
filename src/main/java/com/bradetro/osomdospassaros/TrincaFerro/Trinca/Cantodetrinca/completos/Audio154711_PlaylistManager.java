/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records its status in a volatile
 * field and in private shared preferences through setStatus, so the static is* helpers can read
 * progress from any ContextWrapper without binding to the service. Results go out as local
 * broadcasts. A successful load or expand replaces the static current playlist and notifies
 * AudioService. Cancel intents are handled in onStartCommand on the main thread, so they can flag
 * the loader and expander while another request is still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio154711_PlaylistManager extends IntentService
{

    // PlaylistManager actions
    private static final String ACTION_LOAD = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before it is queued; when onHandleIntent later receives it, it
     * does nothing.
     */
    private static final String ACTION_CANCEL = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager.action.CANCEL";

    // LocalBroadcastManager broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel; its EXTRA_STATUS tells
     * whether the file was missing, stale or unreadable.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when the caller had
     * them.
     */
    public static final String BROADCAST_ERROR = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager.broadcast.ERROR";

    // Extra fields
    protected static final String EXTRA_FILENAME = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns the staleness check off; when the extra is absent, a load uses
     * DEFAULT_MAX_AGE_MSECS.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds a PlaylistStatus constant name, taken from the status field when the broadcast is
     * built.
     */
    protected static final String EXTRA_STATUS = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";
    /**
     * Honoured only when EXTRA_FILENAME is also supplied and not empty.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The same string that getPreferenceName returns, so outside code opens the same preferences
     * file that setStatus writes.
     */
    private static final String PREFERENCE_NAME = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager"; //$NON-NLS-1$
    private static final String PREFERENCE_STATUS = "STATUS"; //$NON-NLS-1$

    // Default maximum age of a loaded playlist: 24 hours
    private static final long DEFAULT_MAX_AGE_MSECS = 24 * 60 * 60 * 1000;

    // The current playlist. It's static so it is shared by every instance
    // of the service.
    private static Playlist currentPlaylist;

    // PlaylistManager internal status. It is also written to the preferences,
    // so callers can read it without talking to the service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flag to tell the service to stop long-lasting operations
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast path can use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio154711_PlaylistManager()
    {
        // Names the IntentService worker thread.
        super("Audio154711_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the playlist stored in
     * the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String path)
    {
        Intent launchedIntent = new Intent(ACTION_LOAD, null, context, Audio154711_PlaylistManager.class);
        launchedIntent.putExtra(EXTRA_FILENAME, path);
        // A max age of 0 turns the staleness check off, so a load started from this intent uses
        // the file however old it is.
        launchedIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return launchedIntent;
    }

    /**
     * Loads the playlist at path and returns it, or null on cancel, failure, staleness or a load
     * error. On a cancel reported by the loader it returns without changing the status.
     */
    private Playlist loadPlaylist(String path, long maxAge)
    {
        Playlist ret = null;
        // Each call builds a new loader, so a cancel from onStartCommand reaches only the load in
        // progress.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load runs, so time spent reading the file does not
                // count toward its age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, path);

                // On a cancel the status is left as the caller set it (LOADING); onHandleIntent
                // then sees the cancelled loader and reports CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    if (playlistLoader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return ret;
                }

                long fileAge = now - playlistLoader.timestamp;
                // The file is stale if its timestamp is in the future or older than maxAge; for
                // example, with maxAge 86,400,000 and a file written 25 hours ago, fileAge is
                // 90,000,000, so STALE is set.
                boolean tooOld = ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge)));
                if (tooOld)
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                ret = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return ret;
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is a subclass of IOException; in that order a missing file reports NOT_FOUND and
                // any other I/O failure reports ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    private void savePlaylist(Playlist list, String path)
    {
        // A null list, or a null or empty path, skips the save and falls through to ERROR_SAVING
        // and an error broadcast.
        if (list != null && path != null && !"".equals(path))
        {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces playlistLoader; onDestroy skips cancelling it while
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(list);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast is sent only after save returns without an exception.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, path);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input or after an IOException; the error broadcast carries the path
        // as given, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first, then the value is written with commit, which is synchronous, so
        // the preference holds the new status before the caller moves on or broadcasts.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so every caller runs setStatus before broadcastError to
        // put the right reason in the broadcast.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private Playlist expandPlaylist(Playlist list, Resources resources, int filesId, int titlesId, int descriptionsId, int trackTypesId)
    {
        Playlist ret = null;
        if (list != null && resources != null)
        {
            // The expander keeps the id and source of the original list, so the expanded playlist
            // has the same id.
            playlistExpander = new Playlist.PlaylistExpander(list.id, list.source);
            if (playlistExpander != null)
            {
                // The four ids come from the expand intent and must name string-array resources;
                // the arrays are handed together to addTracks.
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);

                // Starts from the playlist's current tracks, then adds the ones defined in resources
                playlistExpander.files = list.files;
                playlistExpander.descriptions = list.descriptions;
                playlistExpander.titles = list.titles;
                playlistExpander.trackTypes = list.trackTypes;
                // The result of build is returned, and onHandleIntent goes on to make it the
                // current playlist.
                ret = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return ret;
    }

    /**
     * Returns the preference file name so code outside the service can open the same status
     * preferences.
     */
    public static String getPreferenceName()
    {
        return "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154711.PlaylistManager";
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFERENCE_STATUS))
        {
            // The stored string is expected to be a PlaylistStatus name, as setStatus writes;
            // valueOf turns it back into the constant.
            ret = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted status, not the field, so it works from any context even when the
        // service is not running.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that later expand and save requests use, without any load having run.
     */
    static void setCurrentPlaylist(Playlist list)
    {
        currentPlaylist = list;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once per service instance; every broadcast in this class goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stops pending work, except a loader that is saving a playlist
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // Sets the loader state directly; loadPlaylist and onHandleIntent then see it through
            // isCancelled.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag is never cleared, so any load or expand queued later on this same
                // instance reports a cancellation.
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, where
        // it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding is true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives 24 hours; createLoadIntent always passes 0, which turns
                // the check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSECS);
                if (filename == null || "".equals(filename))   //$NON-NLS-1$
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked whatever the load returned; an expander cancelled during
                // an earlier expand on this instance also makes the load report CANCELLED_LOADING.
                if (cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Here status is NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist, and
                // the broadcast passes it on.
                if (playlist == null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before AudioService is told and before the
                    // broadcast, so receivers that call getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is set first, so isExpanding and isSavingOrExpanding are true from
                // this point on.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each missing resource id defaults to 0.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name; a null filename passes this test,
                // but savePlaylist then rejects it with ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); //$NON-NLS-1$

                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion begins stops it before any resources are
                // read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expandedPlaylist = expandPlaylist(
                            playlist,
                            resources,
                            filesResourceId,
                            titlesResourceId,
                            descriptionsResourceId,
                            trackTypesResourceId
                        );
                    }
                }
                // An expander cancelled while it ran discards its result even if build returned a
                // playlist.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    // EXPANDED is set before AudioService is called, and the current playlist is
                    // replaced before the broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so receivers first see EXPANDED
                    // and only then SAVING and SAVED or ERROR_SAVING.
                    if (save) savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    // Reached when getResources returned null or expandPlaylist produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set here and set again by savePlaylist, which also checks that the current
                // playlist and the filename are present.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do.
            }
        }
    }
}
