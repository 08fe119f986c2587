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
 * IntentService that loads, expands and saves the playlist and reports the
 * results through local broadcasts.
 */
public class Audio154699_PlaylistManager extends IntentService
{
	// [[ data for the status of loading or expanding the playlist.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand() reads it on the main thread while onHandleIntent() assigns
	 * it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// status of the last operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand() and never cleared, so later LOAD or EXPAND intents handled by
	 * this same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance; setCurrentPlaylist() and
	 * getCurrentPlaylist() share it with other components.
	 */
	private static Playlist currentPlaylist;

	// broadcaster used to send playlist status messages.
	private LocalBroadcastManager broadcaster;

	/**
	 * Every action and broadcast name starts with this prefix, so senders and receivers must build
	 * names from these constants.
	 */
	public final static String ACTION_PREFIX =
		"com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154699.PlaylistManager.";

	/**
	 * Extra keys use a different prefix from the actions; senders must use these constants for
	 * their extras to be found.
	 */
	private final static String EXTRA_PREFIX =
		"com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.";

	/**
	 * Status is persisted under this name so that the static readStatus() can query it without an
	 * instance of the service.
	 */
	private final static String PREFS_NAME =
		"com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154699.PlaylistManager";
	
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public final static String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	// [[ INTENT EXTRAS

	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * The value is in milliseconds. A value of 0 or less accepts saved data of any age.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * These are ids of string-array resources. A missing id reads as 0, which getStringArray()
	 * cannot resolve.
	 */
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The status is carried as the enum name() and can be turned back with
	 * PlaylistStatus.valueOf().
	 */
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // ]] INTENT EXTRAS

	/**
	 * Creates the playlist manager service.
	 */
	public Audio154699_PlaylistManager()
	{
		super(Audio154699_PlaylistManager.class.getSimpleName());
	}
	
    /**
     * Sets the max age to 0, so the saved file is accepted at any age; the one-day default applies
     * only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(
    			ACTION_LOAD,
    			null,
    			context,
    			Audio154699_PlaylistManager.class);
    	
		// what is the name of the playlist file to load?
		intent.putExtra(EXTRA_FILENAME, filename);

		// how old can the loaded playlist data be before we expand it?
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);    	
    	
    	return intent;
    }

	/**
	 * Runs on the main thread, so a CANCEL takes effect while the worker thread is still busy with
	 * an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// handle the CANCEL intent here, since onHandleIntent() only
			// sees it after the running operation has finished
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// mark the loader as cancelled
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// cancel the expander
				if (this.expander != null)
				{
					this.expander.cancel();
				}

				// stop the the service.
				this.stopSelf();
			}
		}
				
		// The CANCEL intent is still queued here; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Attempts to load a saved playlist file
     * @param filename
     * @param maxAgeMillisecs specifies the max number of milliseconds a
     *        saved playlist file may be old. After that, it's considered
     *        too out dated and thus is ignored. A value of 0 or less means
     *        that the playlist file opens regardless of how out of date it is.
     * @return the loaded playlist, or null
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand() and onDestroy() can cancel the load that is running.
		this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null)
    	{
    		try
    		{
    			// note the current time before loading; the age of the
    			// loaded data is measured against it
    			long now = System.currentTimeMillis();
    			
    			// blocking call to load the saved playlist data...
    			this.loader.load(this, filename);
    			
    			// don't continue processing if we were cancelled or failed
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					if (this.loader.hasFailed())
					{
						this.updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A cancel leaves the status as it was; onHandleIntent() chooses the
					// broadcast from the cancel flags.
					return playlist;
				}

    			// age of the saved playlist data
    			long ageMillisecs = now - this.loader.timestamp;
    			
    			// if 0 or less is specified as the maxAgeMillisecs, we're saying
    			// we don't care how old the saved data is
	    		if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
	    		{
	    			// Example: with the one-day limit of 86,400,000 ms, an age of 90,000,000 ms
	    			// falls to the STALE branch.
	    			playlist = this.loader.getPlaylist(this);
	    			this.updateStatus(PlaylistStatus.FRESH);
	    		}
	    		else
	    		{
	    			// the saved playlist is way too out-of-date!
	    			this.updateStatus(PlaylistStatus.STALE);
	    			return null;
	    		}		    			
    		}
    		catch (FileNotFoundException fnfEx)
    		{
    			// This is caught ahead of IOException, its superclass, so a missing file reports
    			// NOT_FOUND and not ERROR_LOADING.
    			this.updateStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ioEx)
    		{
    			ioEx.printStackTrace();
    			this.updateStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
	
	/**
	 * Reads the status persisted by updateStatus(). Enum.valueOf() throws if the stored name is
	 * not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			context.getSharedPreferences(
					PREFS_NAME,
					Context.MODE_PRIVATE);
		
    	// The "STATUS" key must match the one written in updateStatus().
    	if (prefs != null &&
    		prefs.contains("STATUS"))
    	{
    		status = PlaylistStatus.valueOf(
    				prefs.getString("STATUS",
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/*
	 * Saves the playlist to the given file so that we can reuse it later.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Bad input sets ERROR_SAVING and broadcasts an error without touching the loader.
		if (playlist == null ||
			filename == null ||
			"".equals(filename))
		{
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.updateStatus(PlaylistStatus.SAVING);
		
		// create a loader and set its current playlist
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null)
		{
    		try
    		{
				// blocking call to save the playlist to disk
    			this.loader.save(this, filename);
    			
				this.updateStatus(PlaylistStatus.SAVED);

				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(PLAYLIST_SAVED_BROADCAST);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intentBroadcast);
					    			
				// On success, return here so the error handling below does not run.
				return;
    		}
    		catch (IOException ioEx)
    		{
    			ioEx.printStackTrace();
    		}
		}
		else
		{
			return;
		}
		
		// This is reached only after save() threw an IOException.
		this.updateStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Updates the current status and stores it in the shared preferences.
	 * @param status
	 */
	private void updateStatus(PlaylistStatus status)
	{
		// Set before persisting, because broadcastError() reads this field for its EXTRA_STATUS.
		this.status = status;
		
		SharedPreferences prefs = 
			getSharedPreferences(
					PREFS_NAME,
					Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously. Handled intents run here on the worker thread,
				// off the main thread.
				editor.commit();
			}
		}
	}
	
    /**
     * Broadcasts an error Intent carrying the current status and, where
     * known, the file name and the playlist id.
     */
    private void broadcastError(
    		String filename,
    		String playlistId)
    {
		// The status extra comes from this.status, so callers must call updateStatus() before
		// calling this.
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ERROR_BROADCAST);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
		{
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
			
		this.broadcaster.sendBroadcast(intentBroadcast);    	
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Relies on the persisted status only. If the process ends mid-operation, the stored LOADING
     * or EXPANDING remains.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus playlistStatus = readStatus(context);
    	
    	return playlistStatus == PlaylistStatus.LOADING ||
    		   playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus playlistStatus = readStatus(context);
    	
    	return playlistStatus == PlaylistStatus.SAVING ||
    		playlistStatus == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created in onCreate(), which runs before any intent reaches onHandleIntent().
		this.broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	/**
	 * While the status is SAVING, the loader is left running; otherwise a loader still loading or
	 * saving is marked cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// unless a save is in progress, cancel a loader that is still busy
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isPending() ||
					this.loader.isRunning())
				{
					this.loader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// kill the expander, too.
		if (this.expander != null)
		{
			if (this.expander.isPending() ||
				this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
        // IntentService calls this on one worker thread, one intent at a time, in arrival order.
        if (intent != null)
        {
            final String action = intent.getAction();
            
            // [[ load the persisted playlist
            if (ACTION_LOAD.equals(action))
            {
                this.updateStatus(PlaylistStatus.LOADING);
                
                // load the Playlist object via the IntentService
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
    			// how old can the loaded playlist data be before we expand it?
    			// (defaults to one day)
    			final long maxAgeMillisecs = intent.getLongExtra(
    					EXTRA_MAX_AGE_MILLISECS,
    					86400000L);

                // 86,400,000 ms is 24 hours.
                if (filename == null ||
                	"".equals(filename))
    			{
                	// invalid input
                	this.updateStatus(PlaylistStatus.ERROR_LOADING);
        			this.broadcastError(filename, null);
    			}
                else
                {
                	Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
    			
	    			// only BROADCAST if we were NOT cancelled...
	                if (!this.cancelled &&
	                	(this.loader == null || !this.loader.isCancelled()) &&
	                	(this.expander == null || !this.expander.isCancelled()))
	                {
	    				if (playlist != null)
	    				{
	    					if (playlist != null)
	    					{
	    						Intent intentBroadcast = new Intent();
	    						intentBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
	    						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    						// Replaced only when a playlist was actually loaded.
	    						currentPlaylist = playlist;
	    						AudioService.onPlaylistLoaded(playlist);

	    						intentBroadcast.putExtra(
	    								EXTRA_FILENAME,
	    								filename);
	    						
	    						intentBroadcast.putExtra(
	                        		EXTRA_PLAYLIST_ID,
	                        		playlist.id);
	    						
	                    		broadcaster.sendBroadcast(intentBroadcast);
	    					}
	    				}
	    				else
	    				{
	    					Intent intentBroadcast = new Intent();
	    					intentBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
	    					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					intentBroadcast.putExtra(
	    							EXTRA_STATUS,
	    							this.status.name());
	    					
	    					// attach the requested file name
	                		intentBroadcast.putExtra(
	                				EXTRA_FILENAME,
	                				filename);
	                    	
	                		broadcaster.sendBroadcast(intentBroadcast);
	    				}
	                }
	                else
	                {
	                	// an ongoing playlist load or expand operation was cancelled
	                	this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
	        			// CANCELLED_LOADING overrides whatever status loadPlaylist() set.
	        			this.broadcastError(filename, null);
	                }
                }
            }
            // ]] end of LOAD playlist
            
            else if (ACTION_EXPAND.equals(action))
            {
            	this.updateStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
            	
            	// Local copy, so the expand works on one reference even if setCurrentPlaylist()
            	// replaces the static meanwhile.
            	final Playlist currentPlaylist = Audio154699_PlaylistManager.currentPlaylist;
            	
            	if (currentPlaylist != null)
            	{
					final String playlistId = currentPlaylist.id;
					
					// the R.array.* resources to expand the playlist from
					final int filesResId = intent.getIntExtra(
    						EXTRA_FILES_RES_ID,
    						0);
					
					final int titlesResId = intent.getIntExtra(
    						EXTRA_TITLES_RES_ID,
    						0);
					
					final int descriptionsResId = intent.getIntExtra(
    						EXTRA_DESCRIPTIONS_RES_ID,
    						0);
					
					final int trackTypesResId = intent.getIntExtra(
    						EXTRA_TRACK_TYPES_RES_ID,
    						0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only "" is excluded here. A null filename still passes, and savePlaylist()
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (
							!"".equals(filename) &&
							intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// The cancel flag is checked once, before expansion starts.
					if (cancelled)
					{
						// cancel button has been pressed
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				this.broadcastError(null, currentPlaylist.id);					
						return;
					}
            		else if (currentPlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
				    		
				    		if (this.expander != null)
				    		{
				    			String[] filesValues = resources.getStringArray(filesResId);
				    			String[] titlesValues = resources.getStringArray(titlesResId);
				    			String[] descriptionsValues = resources.getStringArray(descriptionsResId);
				    			String[] trackTypeValues = resources.getStringArray(trackTypesResId);
				    			
				    			// Playback state is carried over so the expanded playlist resumes
				    			// at the same track and position.
				    			this.expander.shuffle = currentPlaylist.shuffle;
				    			this.expander.repeat = currentPlaylist.repeat;
				    			this.expander.currentIndex = currentPlaylist.currentIndex;
				    			this.expander.currentPosition = currentPlaylist.currentPosition;
				    			
				    			// This is a blocking call; a cancel from onStartCommand() is seen
				    			// by isCancelled() below.
				    			playlist = this.expander.addTracks(
				    					filesValues,
				    					titlesValues,
				    					descriptionsValues,
				    					trackTypeValues)
				    				.build();
				    		}
						}
					}
					
					// was the expander cancelled?
					if (this.expander != null && this.expander.isCancelled())
					{
						// the expander thread has been cancelled...
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				this.broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// we've managed to completely expand the playlist
						this.updateStatus(PlaylistStatus.EXPANDED);

						// AudioService is passed the expanded playlist;
						// currentPlaylist is replaced with it below.
						AudioService.onPlaylistExpanded(playlist);
		
						// notify clients that the playlist has been expanded
						if (playlist != null)
						{
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							Audio154699_PlaylistManager.currentPlaylist = playlist;
	
							// attach the playlist id
	                		intentBroadcast.putExtra(
	                				EXTRA_PLAYLIST_ID,
	                				playlist.id);
	                    	
	                    	broadcaster.sendBroadcast(intentBroadcast);
						}

						// save the playlist?
						if (saveAfterExpanding)
						{
							// This runs on the same thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);							
						}
					}
					else
					{
						// got NULL playlist data!
						this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
        				this.broadcastError(null, playlistId);					
					}
            	}
            	else
            	{
            		this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
        			this.broadcastError(null, null);
            	}
            }
            // ]] end of EXPAND playlist
            
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist() sets SAVING again, or ERROR_SAVING for a null playlist or bad
            	// filename.
            	this.updateStatus(PlaylistStatus.SAVING);
            	
            	// grab the filename from the intent
            	this.savePlaylist(
            			currentPlaylist,
            			intent.getStringExtra(EXTRA_FILENAME));
            }            
            // ]] end SAVE playlist
            
            // [[ CANCEL the LOAD, EXPAND or SAVE operations.
            else if (ACTION_CANCEL.equals(action))
            {
            	// THIS INTENT IS PROCESSED IN onStartCommand()
            	return;
            }
            // ]] end of CANCEL
        }
	}
}
