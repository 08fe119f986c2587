/*
 * An IntentService that loads, saves and expands playlists on its worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * isLoading, isSaving and isExpanding helpers. A load reads through Playlist.PlaylistLoader,
 * rejects data older than the requested age, stores the result in the static currentPlaylist and
 * passes it to AudioService. An expand rebuilds currentPlaylist from four string-array resources
 * and can save the result. A cancel intent arrives in onStartCommand on the main thread and sets
 * flags that the worker checks between steps.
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

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread, so
 * a load, save or expand in one instance never overlaps another, while onStartCommand runs on the
 * main thread.
 */
public class Audio154692_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, and getActionPrefix exposes it so receivers can
     * build matching filters.
     */
    private static final String ACTION_PREFIX =
            "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154692.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
            "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the single STATUS entry written by setStatus
     * and read by readStatus.
     */
    private static final String PREFS_NAME =
            "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154692.PlaylistManager";
    /**
     * Sent through the local broadcaster, so only receivers registered in this app process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * createLoadIntent sets this to 0, which turns off the staleness check; an intent without the
     * extra gets onHandleIntent's default of 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Acted on in onStartCommand, before the intent reaches the worker queue.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Static, so it outlives any one service instance; it is replaced after a successful load or
     * expand and is the source for save and expand.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
     * broadcast send its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, whether it came from a load or a save, so cancel and onDestroy
     * can reach it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio154692_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio154692_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * With a max age of 0, loadPlaylist accepts saved data of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154692_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value is always an enum name
     * written by setStatus, so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_PREF)) {
            currentStatus = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus statusPref = readStatus(context);
        return statusPref == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so a caller polling either
     * sees an expand in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus statusPref = readStatus(context);
        return statusPref == PlaylistStatus.LOADING || statusPref == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus statusPref = readStatus(context);
        return statusPref == PlaylistStatus.SAVING || statusPref == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcaster is set before the send calls
        // in onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel marks the service, the current loader and the current expander as
            // cancelled, then stops the service. The intent still goes to super.onStartCommand and
            // is queued, but onHandleIntent does nothing for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistStore) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default of one day applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after the load returns, so a cancel that came in during the read reports
                // CANCELLED_LOADING instead of a result.
                if (cancelled || (null != playlistStore && playlistStore.isCancelled())
                        || (null != playlistExpander && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (null == playlist) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status holds what loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING, also
                    // when the reader reported failure without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before AudioService is told, so a receiver of the
                    // loaded broadcast can read it through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist incompletePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (null != incompletePlaylist) {
                    playlistId = incompletePlaylist.id;
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks the save here. A null filename passes this test,
                    // and savePlaylist then rejects it with ERROR_SAVING after the expanded
                    // broadcast has already gone out.
                    final boolean saveAfterExpanding =
                            !("".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the expander was built stops the expand without
                    // reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else if (null != incompletePlaylist) {
                        Resources res = getResources();
                        if (null != res) {
                            playlistExpander = new Playlist.PlaylistExpander(incompletePlaylist.id,
                                    incompletePlaylist.title);
                            if (null != playlistExpander) {
                                // The four arrays come from the resource ids in the extras and go
                                // to addTracks together.
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                // Album art, type, author and details are copied over, so the
                                // expanded playlist keeps the metadata of the incomplete one.
                                playlistExpander.albumArtUrl = incompletePlaylist.albumArtUrl;
                                playlistExpander.type = incompletePlaylist.type;
                                playlistExpander.author = incompletePlaylist.author;
                                playlistExpander.details = incompletePlaylist.details;
                                expandedPlaylist =
                                        playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that came in while tracks were being added overrides a built
                    // result.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (null == expandedPlaylist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // switched to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist switches only after AudioService has been given the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // No current playlist to expand; playlistId is still null here, so the error
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the read is cancelled or fails, when the data is stale, or on NOT_FOUND or
     * an I/O error.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A new loader is created for each load and stored in the field, so a cancel or onDestroy
        // reaches the read in progress.
        playlistStore = new Playlist.PlaylistLoader();
        if (null != playlistStore) {
            long loadRequestTime = 0;
            try {
                loadRequestTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read returns null without changing the status; the cancel check in
                // onHandleIntent then sets CANCELLED_LOADING. A failed read sets ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Age is measured from the request time. For example, a request at 1,000,000
                // against a timestamp of 900,000 gives 100,000 ms, which is within one day, so the
                // data is fresh.
                long ageInMillis = loadRequestTime - playlistStore.timestamp;
                // A max age of 0 or less skips the check; otherwise a timestamp later than the
                // request (negative age) or older than maxAge is reported as STALE.
                if (maxAge > 0 && (ageInMillis < 0 || ageInMillis > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, fails before a loader is created.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save uses a loader built around the playlist and replaces playlistStore, which
        // onDestroy then leaves alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (null == playlistStore) return;

        try {
            playlistStore.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
       }

    /**
     * The field is set first for the broadcasts, then commit writes the preference synchronously,
     * so readStatus from another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(STATUS_PREF, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null; callers pass whichever applies to the
     * operation that failed.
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

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled when the service is destroyed,
        // except while the status is SAVING; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && null != playlistStore) {
            if (playlistStore.isRunning() || playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != playlistExpander) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
}
