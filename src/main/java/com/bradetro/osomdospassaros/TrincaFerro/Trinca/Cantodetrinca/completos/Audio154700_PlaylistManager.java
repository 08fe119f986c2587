/*
 * Runs playlist work on an IntentService worker thread, choosing by the intent's action: it loads
 * a playlist file, expands the current playlist with tracks from string-array resources, or saves
 * it back to a file. Results go out as local broadcasts. The latest status is kept both in a
 * volatile field and in private SharedPreferences, so the static query methods can report it
 * without a service instance. The static currentPlaylist passes work from one step to the next: a
 * load or expand replaces it, and expand and save read it, so an expand needs a prior load or
 * setCurrentPlaylist call. Cancel requests arrive through onStartCommand on the main thread, and
 * the worker checks for them after each step.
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

public class Audio154700_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD				= getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND			= getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL			= getPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE				= getPrefix() + "action.SAVE";
	
	public static final String BROADCAST_PLAYLIST_LOADED		= getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR					= getPrefix() + "broadcast.ERROR";
	
	// Extras use a prefix without the "Audio154700." part
	private static final String EXTRA_PREFIX = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.";
	
	public static final String EXTRA_FILENAME			= EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPAND	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS				= EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * 86,400,000 ms, which fits in an int. It is the max-age default when a load intent carries no
	 * EXTRA_MAX_AGE.
	 */
	private static final int ONE_DAY_MILLISECS = 1 * 24 * 60 * 60 * 1000;
	
	private static final String PC = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154700.";
	
	/**
	 * PC and PREFIX are compile-time constants, so getPrefix() returns the full prefix even while
	 * the action and broadcast fields above are still being initialised. For example, ACTION_LOAD
	 * becomes PC + "PlaylistManager.action.LOAD".
	 */
	private static final String PREFIX = PC + "PlaylistManager.";
	private static final String PV_NAME = PC + "PlaylistManager";
	private static final String PV_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every instance and by callers of the static getters, and it
	 * outlives a single run of the service within the process.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread in onStartCommand and read by the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Hold the last loader or expander created, so onDestroy and onStartCommand can cancel work
	 * running on the worker thread. savePlaylist also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	
	
	public Audio154700_PlaylistManager() {
		super("Audio154700_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio154700_PlaylistManager.ACTION_LOAD, null, context, Audio154700_PlaylistManager.class);
		intent.putExtra(Audio154700_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio154700_PlaylistManager.EXTRA_MAX_AGE, 0L);
		
		return intent;
	}
	
	
	/**
	 * Returns the playlist only when it was read. It returns null when the file is stale, missing
	 * or unreadable, or when the loader was cancelled or failed. When cancelled the status is
	 * left as the caller set it, and when failed it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, so with
					// a max age of 86,400,000 the file is FRESH. A timestamp of 1,100,000 gives an
					// age of -100,000, so the file is STALE.
					long fileAge = currentTime - loader.timestamp;
					
					// A positive maximum age marks older (or future-dated) files as stale
					if(maxAgeMilliSecs > 0L && (fileAge < 0L || fileAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						result = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch(IOException ex) {
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Reads the persisted status so any context can query it. With no stored value it returns
	 * UNKNOWN, and valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PV_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PV_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PV_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	
    public static String getPrefix() {
		return PREFIX;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves this loader alone.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	
	/**
	 * Writes with commit, which is synchronous, so getStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PV_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(PV_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Puts the current status name into the broadcast, so every caller sets the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A pending or running load is cancelled, but never a save
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status, unlike the loader above.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The worker thread handles intents one at a time, in the order they arrive.
		if(intent != null) {
			String filename;
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is one day, while createLoadIntent passes 0 to
				// skip the check.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_MILLISECS);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// Checked after loadPlaylist returns, so a cancel replaces whatever status it set
				// with CANCELLED_LOADING.
				if(cancelled || (loader != null && loader.isCancelled())
							  || (expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				if(playlist != null) {
					if(playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist gets the new playlist. AudioService is notified
						// before receivers.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Reads the playlist left by a prior load or expand. If there is none, the outer
				// else reports ERROR_EXPANDING with no playlist id.
				Playlist source = currentPlaylist;
				Playlist expanded = null;
				
				if(source != null) {
					String playlistId = source.id;
					
					// Any missing resource-id extra defaults to 0, which names no resource.
					int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then ends with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));
					
					if(cancelled) {
						expanded = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, source.id);
						return;
						
					} else if(source != null) {
						Resources resources = getResources();
						
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							
							if(expander != null) {
								// The four arrays go to addTracks as parallel arrays. The new
								// playlist keeps the source's id and title, and the metadata
								// copied below.
								String[] audioFiles = resources.getStringArray(filenamesResId);
								String[] audioTitles = resources.getStringArray(titlesResId);
								String[] audioDescriptions = resources.getStringArray(descriptionsResId);
								String[] audioTypes = resources.getStringArray(typesResId);
								
								expander.description = source.description;
								expander.category = source.category;
								expander.author = source.author;
								expander.coverImage = source.coverImage;
								
								expanded = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTypes).build();
								
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					}
					
					// Catches a cancel from onStartCommand or onDestroy that arrived while tracks
					// were being added.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						
						return;
					}
					
					if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expanded);
						
						if(expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as current, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving starts only after EXPANDED is set and broadcast, and it then sets
						// its own status and sends its own broadcast.
						if(saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for a valid playlist and filename. For a null
				// playlist or a null or empty filename it reports ERROR_SAVING instead.
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
				
			} else if(ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// A cancel is handled here on the main thread because onHandleIntent gets an intent
			// only after the current one finishes. The intent is still queued by super below and
			// later reaches onHandleIntent, where it does nothing.
			if(Audio154700_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
