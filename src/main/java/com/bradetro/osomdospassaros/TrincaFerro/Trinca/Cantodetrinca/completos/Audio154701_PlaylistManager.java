/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread, and
 * reports each outcome to the app through local broadcasts. Each phase is written as a status to
 * private shared preferences, so the static readStatus, isLoading, isExpanding and isBusySaving
 * can query it without binding. The static loadedPlaylist links the jobs: a successful LOAD stores
 * it, EXPAND builds a larger playlist from it and stores that, and SAVE writes it out. CANCEL acts
 * on the main thread in onStartCommand by setting volatile flags that the worker checks after each
 * step.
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

public class Audio154701_PlaylistManager extends IntentService

{

	 /**
	  * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	  * the main thread; broadcastError and the not-loaded broadcast copy its current name.
	  */
	 private volatile PlaylistStatus status;
	/**
	 * Set in onCreate; every broadcast here goes through it, so it stays inside this app process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared by loading and saving: savePlaylist replaces it with a save loader, which is why
	 * onDestroy checks for SAVING before marking it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Created per EXPAND job; kept in a field so CANCEL and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true, so every LOAD or EXPAND that this service instance handles after a
	 * CANCEL ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives one service instance; getLoadedPlaylist and setLoadedPlaylist share
	 * it with other code, and EXPAND and SAVE read it as input.
	 */
	private static Playlist loadedPlaylist;

	
	public Audio154701_PlaylistManager()
	{
		
		super("Audio154701_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Done here and not in the constructor because a Service has no usable Context until
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	
	@Override
	public void onDestroy()
	{
		
		// While SAVING, the loader field holds the save loader, so only a load in progress gets
		// the CANCELLED state.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * Sends a max age of 0 so any saved playlist is accepted. Without this extra, onHandleIntent
	 * falls back to one day (86400000 ms).
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		
		Intent localIntent = new Intent("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.action.LOAD", null, context, Audio154701_PlaylistManager.class);

		
		localIntent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
		
		localIntent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return localIntent;
	}

	
	/**
	 * Returns the playlist and sets FRESH, or returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load returns null with no status change, and the caller detects
	 * it through loader.isCancelled().
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		
		Playlist localPlaylist = null;
		
		this.loader = new Playlist.PlaylistLoader();


		if (this.loader != null)
		{
			
			PlaylistStatus playlistStatus;

			try
			{

				// Captured before the load, so age is measured from when the job started, not when
				// reading finished.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);

				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					
					// Example: maxAge 86400000 and a timestamp 90000000 ms before now gives
					// 90000000 > 86400000, so the result is STALE. A timestamp later than now
					// gives a negative age, which also counts as STALE.
					long elapsedTime = now - this.loader.timestamp;
					
					// a maximum age of zero or less accepts a playlist of any age
					if ((maxAge > 0L) && ((elapsedTime < 0L) || (elapsedTime > maxAge)))
					{
						
						setStatus(PlaylistStatus.STALE);
						
						return null;
					}

					
					localPlaylist = this.loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					return localPlaylist;
				}
				else if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				return localPlaylist;
			}
			catch (FileNotFoundException e)
			{
				
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be unreachable.
				playlistStatus = PlaylistStatus.NOT_FOUND;
				
			}
			catch (IOException e)
			{
				
				e.printStackTrace();
				
				playlistStatus = PlaylistStatus.ERROR_LOADING;
				
			}

			setStatus(playlistStatus);
			
		}
		
		
		return localPlaylist;
	}


	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and sends
	 * PLAYLIST_SAVED. Invalid arguments or an IOException both fall through to ERROR_SAVING and an
	 * ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			try
			{

				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent localIntent = new Intent();

				localIntent.setAction("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.broadcast.PLAYLIST_SAVED");

				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				localIntent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
				
				broadcaster.sendBroadcast(localIntent);
				
				return;

			}
			catch (IOException e)
			{
				
				e.printStackTrace();
				
			}
		}
		
		// The status is set before broadcastError because broadcastError copies the current status
		// into the STATUS extra.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}

	
	/**
	 * Updates the field and also persists the enum name under STATUS. commit() writes
	 * synchronously, so readStatus in another component sees the new phase once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		
		status = newStatus;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor;
		
		if (sharedPreferences != null)
		{
			
			editor = sharedPreferences.edit();
			
			if (editor != null)
			{
				
				editor.putString("STATUS", newStatus.name());
				
				editor.commit();
				
			}
		}
	}


	/**
	 * The filename and playlist-id extras are added only when non-null, so receivers must allow
	 * for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		
		Intent intent = new Intent();

		intent.setAction("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			
			intent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
			
		}


		if (playlistId != null)
		{
			
			intent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		}


		broadcaster.sendBroadcast(intent);
		
	}

	/**
	 * Reads the file setStatus writes and returns UNKNOWN when no status was ever stored. Stored
	 * values are enum names, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager", Context.MODE_PRIVATE);
		
		PlaylistStatus status;
		
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
		}
		else
		{
			
			status = PlaylistStatus.UNKNOWN;
			
		}
		
		
		return status;
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * job is still running on the worker. stopSelf() with no start id also ends the queued jobs
	 * and leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		
		if ((intent != null) && ("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			
			cancelled = true;
			
			if (loader != null)
			{
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			}
			
			if (expander != null)
			{
				
				expander.cancel();
			}
			
			stopSelf();
			
		}
		
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Dispatches on the action. A null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		
		if (intent != null)
		{
			
			String filename;
			
			String action = intent.getAction();
			
			if ("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.action.LOAD".equals(action))
			{
				
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME");

				long maxAge = intent.getLongExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A null filename here means the ERROR broadcast carries no FILENAME extra.
				if ((filename == null) || ("".equals(filename)))
				{
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
				}
				else
				{
					
					Playlist localPlaylist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING rather than a missing playlist.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
						return;
						
					}
					
					// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and this
					// broadcast passes that status on.
					if (localPlaylist == null)
					{
						
						Intent notLoadedIntent = new Intent();
						
						notLoadedIntent.setAction("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						notLoadedIntent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS", status.name());
						
						notLoadedIntent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
						
						broadcaster.sendBroadcast(notLoadedIntent);
						
						return;
						
					}

					
					if (localPlaylist != null)
					{
						Intent loadedIntent = new Intent();

						loadedIntent.setAction("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.broadcast.PLAYLIST_LOADED");

						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before AudioService and the receivers are told, so any of them
						// calling getLoadedPlaylist gets this playlist.
						loadedPlaylist = localPlaylist;
						AudioService.onPlaylistLoaded(localPlaylist);

						loadedIntent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);

						loadedIntent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);

						broadcaster.sendBroadcast(loadedIntent);
						
					}
					
					return;
					
				}
				
			}
			else
			{

				if ("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.action.EXPAND".equals(action))
				{
					
					setStatus(PlaylistStatus.EXPANDING);
					
					Playlist localPlaylist = loadedPlaylist;
					
					if (localPlaylist != null)
					{
						
						String id = localPlaylist.id;
						
						// A missing resource-id extra yields 0, which getStringArray cannot
						// resolve.
						int filesResId = intent.getIntExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID", 0);
						
						int titlesResId = intent.getIntExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID", 0);
						
						int descriptionsResId = intent.getIntExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						
						int trackTypesResId = intent.getIntExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						filename = intent.getStringExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME");
						
						boolean saveRequested = intent.getBooleanExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						
						Playlist expandedPlaylist = null;
						
						boolean saveAfterExpanding;
						
						// "".equals(null) is false, so a null filename with saveRequested still
						// sets saveAfterExpanding. savePlaylist then rejects it and the result is
						// ERROR_SAVING.
						if ((!"".equals(filename)) && (saveRequested))
						{
							saveAfterExpanding = true;
						}
						else
						{
							saveAfterExpanding = false;
						}

						
						if (cancelled)
						{
							
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							
							broadcastError(null, localPlaylist.id);
							return;
							
						}
						else
						{


							if (localPlaylist != null)
							{
								
								Resources resources = getResources();
								
								if (resources != null)
								{
									
									// Assigned to the field before the arrays are read, so a
									// CANCEL arriving during the build can reach it.
									expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
									
									if (expander != null)
									{
										
										String[] files = resources.getStringArray(filesResId);
										
										String[] titles = resources.getStringArray(titlesResId);
										
										String[] descriptions = resources.getStringArray(descriptionsResId);
										
										String[] trackTypes = resources.getStringArray(trackTypesResId);

										
										expander.author = localPlaylist.author;
										
										expander.description = localPlaylist.description;
										
										expander.category = localPlaylist.category;
										
										expander.artwork = localPlaylist.artwork;
										
										expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
										
									}
								}
								
							}
							
						}


						// A cancel during the build discards the result; the error carries the id
						// captured before expanding.
						if ((expander != null) && (expander.isCancelled()))
						{
							
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							
							broadcastError(null, id);
							
							return;
							
						}
						
						if (expandedPlaylist != null)
						{

							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null)
							{

								Intent localIntent = new Intent();

								localIntent.setAction("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replacing the static playlist means a later SAVE, or the save
								// below, writes the expanded version.
								loadedPlaylist = expandedPlaylist;

								localIntent.putExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

								broadcaster.sendBroadcast(localIntent);
							}
							
							if (saveAfterExpanding)
							{
								
								// Runs after PLAYLIST_EXPANDED is sent, so the final status
								// becomes SAVED or ERROR_SAVING instead of EXPANDED.
								savePlaylist(expandedPlaylist, filename);
								
								return;
								
							}
							
							
						}
						else
						{

							// Reached when getResources() returned null or build() produced no
							// playlist.
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, id);

						}

						
						return;
						
					}
					
					// Reached when nothing has been loaded or set, so there is no playlist to
					// expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
					
				}
				else
				{

					if ("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.action.SAVE".equals(action))
					{
						
						setStatus(PlaylistStatus.SAVING);

						// A null loadedPlaylist or a missing filename gives ERROR_SAVING.
						savePlaylist(loadedPlaylist, intent.getStringExtra("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME"));
						
						return;
						
					}
					else
					{
						// CANCEL was already handled in onStartCommand, so it needs no work here.
						if ("com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.action.CANCEL".equals(action))
						{
							return;
						}
					}
				}
			}
		}
	}


	/**
	 * The stored status persists across process restarts, so this reports the last phase written,
	 * not whether a worker is running now.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean expanding = false;
		
		if (status == PlaylistStatus.EXPANDING)
		{
			
			expanding = true;
			
		}
		

		return expanding;
		
		
	}


	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean loading;
		
		if ((status != PlaylistStatus.LOADING) && (status != PlaylistStatus.EXPANDING))
		{
			
			loading = false;
			
		}
		else
		{
			
			loading = true;
			
		}

		return loading;


	}


	/**
	 * EXPANDING also counts as busy saving here.
	 */
	static boolean isBusySaving(ContextWrapper contextWrapper)
	{
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean saving;

		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			{
			
			saving = true;
			
		}

		else
		{
			
			saving = false;
			
		}

		return saving;
		
	}

	/**
	 * Null until a LOAD or EXPAND succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist()
	{
		
		return loadedPlaylist;
	}


	/**
	 * Action and broadcast names are this prefix plus a suffix, for example "action.CANCEL". Extra
	 * keys use a different prefix without "Audio154701."
	 */
	public static String getActionPrefix()
	{
		
		String prefix = "com.example.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154701.PlaylistManager.";
		
		return prefix;
		
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE jobs work on without running
	 * a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		
		loadedPlaylist = playlist;

	}
}
