/*
 * A background IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome through local broadcasts. onStartCommand runs on the main thread first and
 * can flag cancellation, which the worker checks after each long step in onHandleIntent. Progress
 * is kept both in the status field and in SharedPreferences, so the static status queries can be
 * answered without reaching the service. The last loaded or expanded playlist lives in a static
 * field, which is the source for both expand and save.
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

public class Audio154707_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154707.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154707.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154707.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154707.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154707.PlaylistManager.broadcast.PLAYLIST_LOADED";   

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";   

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154707.PlaylistManager.broadcast.PLAYLIST_EXPANDED";   

    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154707.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154707.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";

    private static final String PREFERENCES_NAME = "com.example.studio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154707.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared across service instances; replaced after each successful load or expand, and read as
     * the base for expand and the target of save.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status passed to setStatus; read by broadcastError and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread; once true it stays
     * true for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Volatile so that a cancel issued on the main thread reaches the loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAge > 0; an intent without this extra would get the one-day default instead.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154707_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, has failed, is stale or throws. Only the cancel case
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The new loader is kept in the field so that onStartCommand and onDestroy can cancel this
        // load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = this.loader;
        Playlist playlist = null;
        if (currentLoader == null) {
            return playlist;
        }
        try {
            long startTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Worked example: startTime 1,000,000 and timestamp 900,000 give age 100,000, which is
            // fresh under the one-day limit of 86,400,000; a timestamp later than startTime gives
            // a negative age and counts as stale.
            long age = startTime - this.loader.timestamp;
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when no status has been written yet;
     * Enum.valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        return status;
    }
    
	public Audio154707_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio154707_PlaylistManager");
    }
    
	/**
	 * Preference name followed by a dot.
	 */
	public static String getPreferencesPrefix() {
    	return PREFERENCES_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a loader, saves it and sends either PLAYLIST_SAVED or an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Replacing the loader while the status is SAVING means onDestroy leaves it running, so a
    	// save is never cut short.
    	this.loader = new Playlist.PlaylistLoader(playlist);
    	if (this.loader == null) {
    		return;
    	}
    	try {
    		this.loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);

    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		this.broadcastManager.sendBroadcast(intent);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * Updates the field first, then persists the same value with commit, which writes
     * synchronously; this runs on the worker thread, so the static queries see the new status as
     * soon as it returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * Sends the current status name so receivers can tell which stage failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * These helpers compare only the persisted status, so they work from any component holding a
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast path depends on this manager; onCreate runs before any intent is
    	// handled.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A running or pending loader is marked cancelled unless the status is SAVING, and an
    	// active expander is cancelled in every case.
    	if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (((this.loader.isRunning()) || (this.loader.isPending())))) {
    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
    		this.expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist;
    	Intent resultIntent;
    	if (intent == null) {
    		return;
    	}
    	String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		String filename;
    		Intent notLoadedIntent;
    		// LOADING is written first so that isLoadingOrExpanding reports true for the whole
    		// load.
    		setStatus(PlaylistStatus.LOADING);
    		filename = intent.getStringExtra(EXTRA_FILENAME);
    		// defaults to one day
    		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    		if ((filename == null) || ("".equals(filename))) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		playlist = loadPlaylist(filename, maxAge);
    		// Any cancel signal turns the result into CANCELLED_LOADING, even when a playlist was
    		// loaded.
    		if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		if (playlist != null) {
    			if (playlist != null) {
    				resultIntent = new Intent();
    				resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The static playlist is set before AudioService is notified and the broadcast
    				// is sent, so receivers that call getCurrentPlaylist see the new one.
    				currentPlaylist = playlist;
    				AudioService.onPlaylistLoaded(playlist);
    				resultIntent.putExtra(EXTRA_FILENAME, filename);
    				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				this.broadcastManager.sendBroadcast(resultIntent);
    			}
    		} else {
    			notLoadedIntent = new Intent();
    			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND or
    			// ERROR_LOADING.
    			notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
    			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    			this.broadcastManager.sendBroadcast(notLoadedIntent);
    		}
    	} else if (ACTION_EXPAND.equals(action)) {
    		Playlist basePlaylist;
    		String playlistId;
    		// Expansion builds on currentPlaylist; when none is set, the branch ends with
    		// ERROR_EXPANDING and an error without an id.
    		setStatus(PlaylistStatus.EXPANDING);
    		basePlaylist = currentPlaylist;
    		playlistId = null;
    		if (basePlaylist != null) {
    			playlistId = basePlaylist.id;
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String expansionFilename = intent.getStringExtra(EXTRA_FILENAME);
    			boolean saveAfterExpanding = false;
    			// A null filename passes this test, but savePlaylist then rejects it with
    			// ERROR_SAVING.
    			if ((!"".equals(expansionFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
    				saveAfterExpanding = true;
    			}
    			playlist = null;
    			if (this.cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, basePlaylist.id);
    				return;
    			} else if (basePlaylist != null) {
    				Resources resources = getResources();
    				if (resources != null) {
    					// The expander copies the base playlist's id, name and metadata, then adds
    					// tracks from four string arrays that are read from resources.
    					this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
    					if (this.expander != null) {
    						String[] files = resources.getStringArray(filesResId);
    						String[] titles = resources.getStringArray(titlesResId);
    						String[] descriptions = resources.getStringArray(descResId);
    						String[] trackTypes = resources.getStringArray(trackTypesResId);
    						this.expander.description = basePlaylist.description;
    						this.expander.author = basePlaylist.author;
    						this.expander.artwork = basePlaylist.artwork;
    						this.expander.createdAt = basePlaylist.createdAt;
    						playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
    					}
    				}
    			}
    			// A cancel that arrives while the tracks are being built discards the result, even
    			// if build returned a playlist.
    			if ((this.expander != null) && (this.expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
    			}
    			// The order is: EXPANDED is written, AudioService is notified, the static playlist
    			// is replaced and the broadcast is sent, then the optional save runs. The save
    			// overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
    			if (playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(playlist);
    				if (playlist != null) {
    					resultIntent = new Intent();
    					resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					currentPlaylist = playlist;
    					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					this.broadcastManager.sendBroadcast(resultIntent);
    				}
    				if (saveAfterExpanding) {
    					savePlaylist(playlist, expansionFilename);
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
    		// SAVING is written before the call so isSavingOrExpanding is already true;
    		// savePlaylist writes it again and may override it with ERROR_SAVING.
    		setStatus(PlaylistStatus.SAVING);
    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    	} else if (ACTION_CANCEL.equals(action)) {
    		// Cancellation is handled in onStartCommand.
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread while the worker may still be busy. It sets the cancel flag
    	// and marks the current loader and expander cancelled. stopSelf then triggers onDestroy's
    	// own cancellation, and the intent is still passed on to super.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    		this.cancelled = true;
    		if (this.loader != null) {
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (this.expander != null) {
    			this.expander.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
