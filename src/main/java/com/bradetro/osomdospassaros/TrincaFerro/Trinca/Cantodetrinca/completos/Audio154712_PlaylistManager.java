/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept in a volatile field and also
 * written to a private SharedPreferences entry, which the static helpers read. A loaded or
 * expanded playlist goes into a static field; expand and save then work on that playlist, and
 * AudioService is told about each new one. Cancel intents are caught in onStartCommand on arrival,
 * where they flag the service and the live loader or expander that the worker thread is using.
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
 * Background service for loading, expanding and saving playlist files.
 */
public class Audio154712_PlaylistManager extends IntentService {

	public Audio154712_PlaylistManager() {
		super("Audio154712_PlaylistManager");
	}

    private static final String PACKAGE_NAME = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos";
    /**
     * Every broadcast action also begins with ACTION_PREFIX through BROADCAST_PREFIX, so
     * getActionPrefix matches both. Extras use a different prefix that lacks the Audio154712
     * segment.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + "Audio154712.PlaylistManager" + ".";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast" + ".";	
    private static final String EXTRA_PREFIX = PACKAGE_NAME + "." + "PlaylistManager" + ".extra.";
    /**
     * getStatus reads this preferences name and setStatus writes it, so both must keep the same
     * value.
     */
    private static final String PREFS_NODE = PACKAGE_NAME + "." + "Audio154712.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX  + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
	 * the one-day default applies.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before it widens to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; 	// One day
	
	/**
	 * Static, so it outlives a single intent or service instance. It holds whatever the last
	 * successful load or expand stored.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and never cleared. Every later load or expand
     * handled by this same instance therefore ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * These are kept in fields so that onStartCommand and onDestroy can reach the job the worker
     * thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Builds an intent that loads the given file regardless of its age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154712_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the freshness check, so an old file still loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. setStatus stores only enum names, so
	 * valueOf gets back the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NODE, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) ;
			}
		}
		return status;
	}
	
	/**
	 * @return the prefix shared by this service's actions and broadcasts
	 */
	public static String getActionPrefix() {
		return Audio154712_PlaylistManager.ACTION_PREFIX;
	}
	
	/**
	 * @return true, if prefs said STATUS = EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The status is persisted, so these helpers report the last state written, even if it came
		// from an earlier service instance.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true, if prefs said STATUS = SAVING, or STATUS = EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return true, if prefs said STATUS = LOADING, or STATUS = EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this instance, and the lifecycle runs onCreate before any command
		// is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running, the loader is left alone so the write can finish. An active
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}				
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Intents:
	 * 	ACTION_LOAD: extra filename (mandatory), extra max age (optional, one day if not specified)
	 * 	ACTION_EXPAND: extra resource ids, optional filename to save to afterwards
	 * 	ACTION_SAVE: extra filename (mandatory)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, this falls back to one day, unlike newLoadIntent, which passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// The result is thrown away if a cancel has arrived, either on the service
					// flag or on the loader or expander itself.
					if (! cancelled && ((loader == null || ! loader.isCancelled())) && ((expander == null || ! expander.isCancelled()))) {
						if (loadedPlaylist != null) {
							Intent intentLoaded = new Intent();
			                intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);     
			                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			                // The current playlist is replaced before AudioService is told and
			                // before listeners receive the broadcast.
			                setCurrentPlaylist(loadedPlaylist);
			                AudioService.onPlaylistLoaded(loadedPlaylist);
			                intentLoaded.putExtra(EXTRA_FILENAME, filename);
			                intentLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);        
			                broadcaster.sendBroadcast(intentLoaded);                
						}
						else {
							// The status here is whatever loadPlaylist recorded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
							intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intentNotLoaded);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);					
					}
				}
				else {
					// A null or empty filename is reported as a loading error, and no loader is
					// created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				
				Playlist currentPlaylist = getCurrentPlaylist();
				String currentPlaylistId = null;
				if (currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);					
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename with the flag set still
					// reaches savePlaylist, which rejects it and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					// A cancel that arrived before building starts stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else {
						if (currentPlaylist != null) {
							Resources resources = getResources();			        		
							if (resources != null) {
								// The expander is stored in the field first, so a cancel can reach
								// it while addTracks and build run.
								this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The new playlist keeps the current playlist's id, name and
									// metadata. Only the tracks come from the four string arrays.
									expander.description = currentPlaylist.description;
									expander.category = currentPlaylist.category;
									expander.source = currentPlaylist.source;
									expander.tags = currentPlaylist.tags;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
				        	}
			            }
					}

					// A cancel seen after building wins over any result, so the result is dropped.
					if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentPlaylist.id);	                	
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intentExpanded = new Intent();
			                intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);     
			                intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			                setCurrentPlaylist(expandedPlaylist);
			                intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                broadcaster.sendBroadcast(intentExpanded);
						}
						// The save runs after the expanded broadcast, so its saved or error
						// broadcast always comes second.
						if (saveAfterExpanding) {
		            		savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}		
				}
				else {
					// No playlist has been loaded or expanded yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);								
				}				
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and reports an error itself if no current
				// playlist exists.
				savePlaylist(getCurrentPlaylist(), filename);
			}				
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Cancel requests are handled here, on arrival, so that they also stop
	 * an intent that onHandleIntent is still processing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, before queued work, which is
		// how a cancel can reach a running job.
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

			    // Stopping the service leads to onDestroy, which cancels any loader or expander
			    // that is still pending or running.
			    stopSelf();
			}			
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio154712_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio154712_PlaylistManager.currentPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NODE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null when the load was cancelled, failed, was stale, found no file or hit an I/O
	 * error, and records the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading is not counted in
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Cancelled or failed: nothing to return.
					return loadedPlaylist;
				}
				long playlistAgeMillisecs = now  - loader.timestamp;
				// For example, with the default max age of 86,400,000 and a timestamp 90,000,000
				// ms ago, the playlist is STALE. A timestamp in the future gives a negative age
				// and is also STALE. A max age of 0 skips the check.
				if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
				}
				else {
					// Only a fresh playlist is built; a stale one returns null.
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} 
			catch (FileNotFoundException e) {
				loadedPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				loadedPlaylist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}        	
        }
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
	        // Replacing the loader field means a cancel during the save targets this save loader,
	        // but onDestroy skips it while the status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlistToSave);
	        if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intentSaved = new Intent();
		            intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);     
		            intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
		            intentSaved.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(intentSaved);					
					// Returning here skips the shared error path below.
					return;
				} 
				catch (IOException e) {
					e.printStackTrace();
				}        	                        	
	        }        			
        }
        
        // This is reached when the playlist or filename is missing, or when the write throws
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);	        
	}
	
	/**
	 * Broadcasts the current status as an error; the status must be set before.
	 * Filename and playlist id are only added when not null.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(BROADCAST_ERROR);     
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra takes its value from whatever the caller set just before, such as
		// CANCELLED_LOADING or ERROR_SAVING.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentError);					    		
	}

}
