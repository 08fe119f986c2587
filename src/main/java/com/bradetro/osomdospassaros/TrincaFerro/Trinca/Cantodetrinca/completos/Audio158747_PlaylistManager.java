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
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it can reach a job already running. Status
 * is persisted so the static readers can see it without this instance.
 */
public class Audio158747_PlaylistManager extends IntentService
{
	/**
	 * Action strings use this prefix, but extra keys use a different one without "Audio158747", so
	 * extra keys cannot be built from it.
	 */
	public static String getActionPrefix() { return "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager."; }

	
	/**
	 * Status (used in communication to indicate progress)
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reserved to indicate cancellation request
	 */
	private volatile boolean mCancelled;
	
	
	/*
	 * The loader and expander currently in use
	 */
	private volatile Playlist.PlaylistLoader     mLoader;   // For thread control
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander mExpander; // For thread control
	
	/**
	 * The LocalBroadcastManager reference
	 */
	private LocalBroadcastManager mBroadcastManager;
	
	/**
	 * The current playlist
	 */
	private static Playlist mCurrentPlaylist;

	/**
	 * The string passed to super is only the worker thread's name.
	 */
	public Audio158747_PlaylistManager() { super("Audio158747_PlaylistManager"); }   

	/*
	 * Returns an Intent that will be handled by PlaylistManager, to load a new Playlist in the background.  Note that the intent must be
	 * sent by the caller using context.startService(intent)
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent ret = new Intent("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.action.LOAD", null, context, Audio158747_PlaylistManager.class);
		ret.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 loads the file whatever its age. Without this extra, onHandleIntent falls
		// back to 86400000 ms.
		ret.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return(ret);
		
	} // end newLoadIntent
		
		/*
		 * This method loads a playlist file, and returns the reference to it.  If the maxAgeMillisecs parameter is > 0, then this method
		 * does not load the playlist but instead returns null if the milliseconds since the file was saved are determined to be
		 * > maxAgeMillisecs (or negative).  If this parameter is 0 or less, the playlist is loaded regardless of its age.
		 * This is a blocking method.
		 */
	    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
			// Sanity check
			Playlist ret = null;
			// The loader is kept in a field so a CANCEL arriving on the main thread can mark it
			// while load() blocks.
			if(null != (mLoader = new Playlist.PlaylistLoader()) ) {
				try {
					// Mark current time for checking expiration
					long now = System.currentTimeMillis();
					
					// Load the playlist from the temporary file
					mLoader.load(this, filename);
					
					// Was loading cancelled or did it fail?
					if(!mLoader.isCancelled() && !mLoader.hasFailed()) {
						
						// No, so check to see if we should verify the playlist's expiration date
						long fileAge = now - mLoader.timestamp;
						// With maxAgeMillisecs 86400000 (24 h), a file saved 90000000 ms ago gives
						// fileAge > max and is stale. A timestamp in the future gives fileAge < 0
						// and is also stale.
						if(maxAgeMillisecs > 0L && (fileAge < 0 || fileAge > maxAgeMillisecs) ) {
							// Yes, so the current playlist file is too old. Return null to indicate this.
							
							writeStatus(PlaylistStatus.STALE);
							// If the loader was cancelled, no status is written here and it stays as
							// the caller left it (LOADING).
							ret = null; // playlist is NOT loaded!
						}
						else {
							// No, so expiration is being ignored OR the playlist file is not too old. Either way, load the playlist.
							ret = mLoader.getPlaylist(this);
							// FRESH is persisted before AudioService is told, so a status read
							// from the callback already sees FRESH.
							writeStatus(PlaylistStatus.FRESH);
						} // end if...else
						
					} // end if
					else if(mLoader.hasFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
	
				}
				catch (FileNotFoundException fnf){
					// FileNotFoundException is a subclass of IOException, so this catch must stay
					// before the general one or NOT_FOUND is never written.
					writeStatus(PlaylistStatus.NOT_FOUND);
					
				}
				catch (IOException e) {
					e.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_LOADING);
					
				} // end try/catch
			} // end if
	
			return(ret);
	
		}  // end loadPlaylist
	    
	    /**
	     * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException
	     * if the stored string is not a current PlaylistStatus name.
	     */
	    static PlaylistStatus readStatus(ContextWrapper context)
	    {
	    	// Sanity check
	    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
	    	
	    	// This preferences name must match the one in writeStatus, or reads return UNKNOWN.
	    	SharedPreferences preferences = context.getSharedPreferences("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager", Context.MODE_PRIVATE);
	    	if(preferences != null) {
	    		if(preferences.contains("STATUS")) {
					ret = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    		} // end if
	    	} // end if

	    	return(ret);
	    	
	    } // end readStatus
	    
	    /*
	     * Sets the current active playlist.  This method does not communicate status, because the caller must do this.  For example, the enum PlaylistStatus.FRESH
	     * means that a playlist file was loaded successfully, but that does not mean it has taken control as the current playlist.  If the playlist is fresh, the
	     * caller must also decide to make it the current playlist.
	     */
	    static void setCurrentPlaylist(Playlist iPlaylist)
	    {
	    	// Static and unsynchronized, so the worker thread and any caller share one reference
	    	// with no locking.
	    	mCurrentPlaylist = iPlaylist;
	    	return;
	    } // end setCurrentPlaylist

		/**
		 * Saves a playlist to file (using the playlist loader). This method does not check the current status, but it records
		 * the status of the save. This is a blocking method.
		 */
		private void savePlaylist(Playlist iPlaylist, String filename) {
	
			// Sanity check
			if( iPlaylist != null && filename != null && !"".equals(filename) ) {
				writeStatus(PlaylistStatus.SAVING);
				// Replacing mLoader makes a later CANCEL target this save loader instead of the
				// last load.
				mLoader = new Playlist.PlaylistLoader(iPlaylist);
				if(mLoader == null) {
					return;
				} // end if
				try {
					mLoader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					
		            // Return success
		            Intent outgoing = new Intent();
		            outgoing.setAction("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		            outgoing.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
		            mBroadcastManager.sendBroadcast(outgoing);
		            return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				} // end try/catch
			} // end if

			// Reached for a null playlist, a null or empty filename, or a failed save.
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}  // end savePlaylist
	    
		/**
		 * Updates the in-memory status used in broadcasts, then persists it. commit() writes
		 * synchronously, so readStatus on another thread sees the new value once this returns.
		 */
		private void writeStatus(PlaylistStatus status) {
			// Keep the status for broadcasts
			this.status = status;
			
			// Persist the status
			SharedPreferences preferences = getSharedPreferences("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager", Context.MODE_PRIVATE); 
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putString("STATUS", status.name());
					editor.commit();
				} // end if
			} // end if
			
			return;
		}

		/*
		 * Broadcasts an action to indicate an error.  This method expects status to be set to an error enum already.
		 */
		private void broadcastError(String filename, String id) {
    		// Precondition: status already holds the error value, since it is sent as the STATUS
    		// extra.
    		Intent outgoing = new Intent();
    		outgoing.setAction("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.broadcast.ERROR");
    		outgoing.addCategory(Intent.CATEGORY_DEFAULT);
    		outgoing.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS", this.status.name());
    		if(filename != null) {
    			outgoing.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
    		} // end if
            if(id != null) {
            	outgoing.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID", id);
            } // end if
            mBroadcastManager.sendBroadcast(outgoing);

    		return;
    	} // end broadcastError

		/**
		 * @return the current playlist
		 */
		static Playlist getCurrentPlaylist() {
			return (mCurrentPlaylist);
		} // end getCurrentPlaylist

		/**
		 * @return whether or not the current playlist is being expanded
		 */
		static boolean isExpanding(ContextWrapper context)
		{
	    	return(Audio158747_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
		} // end isExpanding

		/**
		 * @return whether or not the current playlist is being loaded
		 */
		static boolean isLoading(ContextWrapper context)
		{
	    	PlaylistStatus status = Audio158747_PlaylistManager.readStatus(context);
	    	// EXPANDING counts as loading as well as expanding.
	    	return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}

		/**
		 * @return whether or not the current playlist is being saved
		 */
		static boolean isSaving(ContextWrapper context)
		{
	    	PlaylistStatus status = readStatus(context);
	    	// EXPANDING also counts as saving.
	    	return(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
		}

	    @Override
	    public void onCreate() {
	    	super.onCreate();
	    	
	    	// Must be set here because every broadcast path on the worker thread uses it without a
	    	// null check.
	    	this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
	    	return;
	    }
	
		/*
		 * This method is called when startService(intent) is called with this service as the intent.  Note that if startService(intent)
		 * is called repeatedly, the intents are queued up and handled one at a time.
		 */
		@Override
		protected void onHandleIntent(Intent intent) {
			
			String action;
			
			if(intent != null) {
				action = intent.getAction();

				if(null != action) {
					
					if("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.action.LOAD".equals(action)) {
						
						String filename;
						long maxAgeMillisecs;
						Playlist playlist;
	
					    // Playlist not loaded yet, so get the file name
					    writeStatus(PlaylistStatus.LOADING);
					    filename = intent.getStringExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME");
					    // 86400000 ms is 24 hours. It applies only when the extra is absent;
					    // newLoadIntent always sends 0.
					    maxAgeMillisecs = intent.getLongExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

					    // Sanity check
					    if(filename != null && !"".equals(filename)) {
							// Cancellation is checked after the blocking load, because CANCEL may
							// have arrived while it ran.
							playlist = loadPlaylist(filename, maxAgeMillisecs);

							// Redundant safety check for cancelation
					    	if(!mCancelled &&
					    	   (mLoader == null || !mLoader.isCancelled()) && 
					    	   (mExpander == null || !mExpander.isCancelled()) ) {
					    	
								if(playlist != null) {
				                    
									if(playlist != null) {
										
				        				Intent outgoing = new Intent();
				        				outgoing.setAction("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        				outgoing.addCategory(Intent.CATEGORY_DEFAULT);
				        				// The current playlist is replaced before the broadcast,
				        				// so receivers calling getCurrentPlaylist() get the new
				        				// one.
				        				mCurrentPlaylist = playlist;
				        				AudioService.onPlaylistLoaded(playlist);
				        				outgoing.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
	        				            outgoing.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        				            this.mBroadcastManager.sendBroadcast(outgoing);

				                    } // end if

				                    return;
				                    
					    		}
					    		
					    		// Loading playlist failed 
			    				Intent outgoing = new Intent();
			    				// Covers stale, not found and I/O errors. STATUS carries the value
			    				// loadPlaylist wrote (or LOADING if none), so receivers can tell
			    				// which.
			    				outgoing.setAction("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    				outgoing.addCategory(Intent.CATEGORY_DEFAULT);
			    				outgoing.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS", this.status.name());
			    				outgoing.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
	        				    this.mBroadcastManager.sendBroadcast(outgoing);
	        				    return;
				    		} // end if
					    	else {
					    		// A cancelled load is reported as an error broadcast with the
					    		// CANCELLED_LOADING status.
					    		writeStatus(PlaylistStatus.CANCELLED_LOADING);
				    			broadcastError(filename, null);
					    	} // end if...else
					    }
					    else {
					    	// Sanity check failed
							writeStatus(PlaylistStatus.ERROR_LOADING);
			    			broadcastError(filename, null);
					    } // end if...else

					}
					else if("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.action.EXPAND".equals(action)) {
						
			    		int filesResId;
			    		int titlesResId;
			    		int descriptionsResId;
			    		int trackTypesResId;
			    		boolean saveAfterwards;
			    		
			    		Playlist playlist;
			    		String filename = null;
							
						writeStatus(PlaylistStatus.EXPANDING);
						
						// A snapshot of the current playlist. Everything below works on it even if
						// the static field changes.
						Playlist originalPlaylist = mCurrentPlaylist;
						
						// Expansion was requested, so get the resource IDs of the respective resources
						String id = null;
						if(originalPlaylist != null) {
							id = originalPlaylist.id;
							// Resource ids default to 0. 0 is never a valid resource id, so
							// getStringArray below throws Resources.NotFoundException if an extra
							// is missing.
							filesResId = intent.getIntExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID", 0);
							titlesResId = intent.getIntExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID", 0);
							descriptionsResId = intent.getIntExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
							trackTypesResId = intent.getIntExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
							filename = intent.getStringExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME");
							// An empty filename disables saving. A null filename still reads the
							// flag and is then rejected by savePlaylist as ERROR_SAVING.
							saveAfterwards = "".equals(filename) ? false : intent.getBooleanExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						} // end if
						else {
							// Nothing to expand
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, null);
							return;
						} // end if...else
						   	
				    	// Redundant safety check for cancelation
				    	if(mCancelled) {
							writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    		// originalPlaylist is non-null here, because the null case returned
				    		// above.
				    		broadcastError(null, originalPlaylist.id);
				    		playlist = null;
				    		return;
				    	}
				    	else {
				    		
				    		// Try expansion
				    		
							while(true) {
								// Sanity check
					    		if(originalPlaylist == null) {
					    			playlist = null;
					    			break;
					    		} // end if
					    		
					    		// Get resources
								Resources resources = getResources();
					    		if(resources == null) {
					    			playlist = null;
					    			break;
					    		} // end if
					    		
								// Use expansion class
								mExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if(mExpander == null) {
									playlist = null;
					    			break;
								} // end if
								
					    		// Setup file, title, decription, and track type string arrays
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Lets get expanding!!
		
								mExpander.order = originalPlaylist.order;
								mExpander.options = originalPlaylist.options;
								mExpander.mode = originalPlaylist.mode;
								mExpander.version = originalPlaylist.version;
								playlist = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
								break;
							} // end while(true)
				    	} // end if...else
					    	
						// If the expander was cancelled, report it.  Otherwise, send a status update.
						if(mExpander != null && mExpander.isCancelled()) {
							writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    		broadcastError(null, id);
						} // end if
						else {
				    	
							if(playlist != null) {
								
								writeStatus(PlaylistStatus.EXPANDED);
								
								// AudioService is told about the expanded playlist before
								// mCurrentPlaylist is switched to it.
								AudioService.onPlaylistExpanded(playlist);
								
								if(playlist != null) {
			        				Intent outgoing = new Intent();
			        				outgoing.setAction("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        				outgoing.addCategory(Intent.CATEGORY_DEFAULT);
			        				mCurrentPlaylist = playlist;
		        				    outgoing.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        				    this.mBroadcastManager.sendBroadcast(outgoing);
			                    } // end if
								
								// The save runs after the EXPANDED broadcast and writes its own
								// SAVING/SAVED or ERROR_SAVING status on top of EXPANDED.
								if(saveAfterwards) {
									savePlaylist(playlist, filename);
								} // end if
								
							} // end if...else 
							else {
								writeStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, id);
							} // end if...else
							
						} // end if
									
						return;
						
					}
					else if("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.action.SAVE".equals(action)) {
						
						// Sanity check
						String filename = intent.getStringExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME");
						
						writeStatus(PlaylistStatus.SAVING);
						// With no current playlist, this ends in ERROR_SAVING and an error
						// broadcast.
						savePlaylist(mCurrentPlaylist, filename);
						
						return;
						
					}
					else if("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.action.CANCEL".equals(action)) {
			    		// Handled in onStartCommand
					} // end if...else if
	
				} // end if
			} // end if
			
			return;
			
		}  // end onHandleIntent
	
		/**
		 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		 * worker is busy. The CANCEL intent is still queued and is a no-op in onHandleIntent.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			
	    	if(intent != null) {
		    	if("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio158747.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		    		// Indicate service should be stopped when it returns
		    		mCancelled = true;
		    		
		    		// Interrupt loading or expansion if in progress
		    		if(mLoader != null) {
		    			// The loader is cancelled by setting its state directly. The expander is
		    			// cancelled through cancel().
		    			mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    		} // end if
		    		
		    		if(mExpander != null) {
		    			mExpander.cancel();
		    		} // end if
		    		
		    		stopSelf();
		    	} // end if
	    	} // end if
	
			return(super.onStartCommand(intent, flags, startId));
			
		}  // end onStartCommand
		
		@Override
		public void onDestroy() {
	    	
	    	// A loader in use while status is SAVING is left alone, so an in-progress save is not
	    	// interrupted.
	    	if(status != PlaylistStatus.SAVING && mLoader != null) {
		        // Interrupt 
		    	if(mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
		    		// Mark for cancelation
		    		mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	} // end if
	    	} // end if
	    	
	    	if(mExpander != null) {
	    		if(mExpander.isPending() || mExpander.isRunning()) {
	    			
					// Interrupt if expansion is in progress
	    			mExpander.cancel();
	    		} // end if
	    	} // end if
	    	
			super.onDestroy();
			return;
		}
	    
	    
	} // end PlaylistManager class
