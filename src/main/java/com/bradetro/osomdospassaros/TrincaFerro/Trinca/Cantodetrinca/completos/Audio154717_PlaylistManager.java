/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile status field and in private SharedPreferences, so the static helpers such as
 * isLoading can read progress from any component through readStatus. The static currentPlaylist is
 * the shared hand-off: a successful load or expand stores its result there, and expand and save
 * read it, so either one run before any load or setCurrentPlaylist ends in an error status. Cancel
 * intents are intercepted in onStartCommand on the main thread, which sets cancelRequested,
 * cancels the active loader or expander and stops the service.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Playlist.PlaylistExpander;
import com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads or saves a playlist in a background thread, expanding it if necessary.
 */
public class Audio154717_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from PACKAGE_PREFIX and extra keys from EXTRA_PREFIX,
	 * and the two prefixes differ, so receivers must use these constants rather than rebuilding
	 * the names.
	 */
	private static final String PACKAGE_PREFIX = "com.samplecoder.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154717.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.samplecoder.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.";

	public static final String ACTION_LOAD     = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND   = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE     = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL   = PACKAGE_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED     = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED      = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR               = PACKAGE_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME         = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID    = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS            = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * PACKAGE_PREFIX without its trailing dot; readStatus and setStatus must open the same
	 * preferences file for status to be shared.
	 */
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length()-1);
	private static final String PREFERENCES_STATUS = "STATUS";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; it is only ever set to true, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the latest value passed to setStatus; broadcastError copies its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with the rest of the package
	 * through the getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	public Audio154717_PlaylistManager() {
		super("Audio154717_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file with any timestamp is
	 * accepted; a load intent without this extra would instead get the 24 hour default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio154717_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
		return intent;
	}

	/**
	 * Returns null on every failure path and records the reason in status. Example with
	 * maxAgeMillis 86,400,000: a file stamped 90,000,000 ms before now has age 90,000,000, above
	 * the limit, so it becomes STALE and null is returned; a timestamp in the future gives a
	 * negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				// Taken before the load so that time spent reading the file does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load that has not failed leaves the LOADING status untouched;
				// onHandleIntent then detects the cancellation itself.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Nothing to load.
				} else {
					// We have a file. Is it too old?
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// File is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// Load file
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); 
        if (sp != null && sp.contains(PREFERENCES_STATUS)) {
        	String statusName = sp.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE commands operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio154717_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a successful save sets SAVED and sends BROADCAST_PLAYLIST_SAVED with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
                playlistFile.save(this, filename);
        		// Set status to SAVED
        		setStatus(PlaylistStatus.SAVED);
        		// Broadcast playlist saved notification
        		Intent intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(intent);
    			// Done
        		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only on invalid arguments or an IOException, because the successful path returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus on another thread right after this call sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;
		// Save the status
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); 
        if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Sends the name of the current status, so setStatus must run first; every caller in this
	 * class sets an error or cancel status just before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving below also counts EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
			   playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, playlistFile is the loader doing the save and is left running; otherwise a
		// pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Successive commands will be queued up
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Signal loading in progress
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24*3600*1000 = 86,400,000 ms when the extra is missing.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist that finished loading
				// just before a cancel is discarded and reported as CANCELLED_LOADING.
				if (cancelRequested ||
					(playlistFile != null && playlistFile.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before AudioService is notified and the broadcast sent, so
						// receivers calling getCurrentPlaylist already see the new playlist.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Signal expanding in progress
				setStatus(PlaylistStatus.EXPANDING);
				
				// With no current playlist the command ends in ERROR_EXPANDING with neither
				// filename nor playlist id.
				Playlist originalPlaylist = currentPlaylist;
				
				Playlist playlist = null;
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					// A missing id reads as 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must pass all four resource ids.
					int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename         = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, while a null one passes this test and
					// then makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// If the operation has been cancelled, don't expand.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								String[] files=null, titles=null, descriptions=null, trackTypes=null;
								
								// Only create PlaylistExpander if it hasn't been cancelled before now
								expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
								if (expander != null) {
									files       = resources.getStringArray(filesResId);
									titles      = resources.getStringArray(titlesResId);
									descriptions= resources.getStringArray(descriptionsResId);
									trackTypes  = resources.getStringArray(trackTypesResId);
									expander.author = originalPlaylist.author;
									expander.description = originalPlaylist.description;
									expander.version = originalPlaylist.version;
									expander.language = originalPlaylist.language;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes)
												.build();
								}
							}
						}
					}

					// A cancelled expander wins over a playlist that was built anyway.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Signal expanding completed
						setStatus(PlaylistStatus.EXPANDED);
						
						// Inform the service.
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast it
						if (playlist != null) {
							// Unlike the load path, currentPlaylist is replaced only after
							// AudioService has been told about the expanded playlist.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save?
						if (saveAfterExpanding) {
							// Runs inline on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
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
				// Signal saving in progress
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist contents = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(contents, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
	 * worker is busy; the intent still reaches onHandleIntent through super, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistFile != null)
					playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// loader or expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
