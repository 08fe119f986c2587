/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader, rejects it if
 * too old, then stores it in the static loadedPlaylist and tells AudioService. An expand takes
 * that stored playlist, adds tracks from four string-array resources through
 * Playlist.PlaylistExpander, and can save the result. A save writes the stored playlist back to a
 * file. Every status change is also written to SharedPreferences, so the static queries can read
 * it from other components, and cancellation reaches the running task through volatile fields.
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

public class Audio154698_PlaylistManager extends IntentService {

	/**
	 * Built at class initialisation from getPrefix(); onStartCommand and onHandleIntent compare
	 * incoming actions against these.
	 */
	private static final String ACTION_LOAD		= getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND	= getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE		= getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL	= getPrefix() + "action.CANCEL";

	/**
	 * Sent only through LocalBroadcastManager, so they reach receivers inside this app process
	 * alone.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED		= getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED			= getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR					= getPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME			= "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS	= "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID		  =  "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID		= "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  =  "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   =   "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID		= "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =   "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is persisted here under STATUS_KEY so that the static getStatus can read it with
	 * any ContextWrapper, without access to a service instance.
	 */
	private static final String STATE_PREFERENCES = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154698.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance for as long as the process lives; load and
	 * expand replace it, and save and expand read it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the task now running, so that a cancel on the main thread can reach it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	public Audio154698_PlaylistManager() {
		super("Audio154698_PlaylistManager");
	}

	// Builds the Intent that asks this Service to load a playlist, ignoring its age.

	static Intent buildLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the staleness test, because loadPlaylist applies it only when
		// maxAgeMillis > 0.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio154698_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Methods to get and set persistent information about the current state of this Service.

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

		// Returns UNKNOWN when nothing is stored; valueOf needs the stored string to match a
		// constant name, which setStatus guarantees by writing name().
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				final String name = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}

		return result;
	}

	private void setStatus(final PlaylistStatus newStatus) {

		// The field is updated first because broadcastError reports it; commit() writes
		// synchronously, which here blocks the worker thread.
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);

		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	public static String getPrefix() {
		return "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154698.PlaylistManager.";
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Set before any intent arrives, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here, on the main thread, so it takes effect while the worker is
			// still busy with an earlier intent; queued behind that intent, it would arrive too
			// late.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stops the service at once, pending intents included; onDestroy then cancels any
				// task still running.
				stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// A loader is left running while the status is SAVING, because savePlaylist reuses the
		// loader field for the save.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms if the extra is absent;
				// buildLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// A result is delivered only if none of the three cancellation signals fired;
				// otherwise the status becomes CANCELLED_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before AudioService and the receivers are told, so a receiver
						// that calls getLoadedPlaylist sees the new playlist.
						setLoadedPlaylist(playlist);
						AudioService.onPlaylistLoaded(playlist);
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					} else {
						final Intent transmitIntent = new Intent();
						transmitIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						transmitIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, for example STALE or
						// NOT_FOUND.
						transmitIntent.putExtra(EXTRA_STATUS, status.name());
						transmitIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(transmitIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load or expand; if none is
				// stored, the result is ERROR_EXPANDING with no ids.
				playlist = loadedPlaylist;
				if (playlist != null) {
					final Playlist sourcePlaylist = playlist;
					final String playlistId = playlist.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException otherwise, and that includes the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs a filename and the extra set to true; a null filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion began stops the work here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so that a cancel can stop addTracks midway; the
							// metadata is copied from the source playlist so the built playlist
							// keeps it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.image = playlist.image;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
												  .build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel during addTracks takes priority over any built result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Playlist finalPlaylist = playlist;
						// AudioService is told before loadedPlaylist is replaced, and the
						// broadcast goes out after the replacement.
						AudioService.onPlaylistExpanded(finalPlaylist);
						if (finalPlaylist != null) {
							// Create an Intent to Broadcast that we have completed the expansion.

							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(finalPlaylist);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							// Runs in the same worker call, so the SAVED broadcast follows the
							// EXPANDED one.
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
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null stored playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation has already been handled in onStartCommand()
			}
		}
	}

	// Load and save methods, to run in the background. They call methods in Playlist which do the
	// real work.

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null for a stale, missing, failed or cancelled load; every case but cancellation
		// records its own status.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before load, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
					// before now, age exceeds the limit and the playlist is STALE; a timestamp in
					// the future gives a negative age and is stale as well.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// If the loader was cancelled, null is returned and the status is left as
						// set before.
						return playlist;
					}
				} else if (loader.hasFailed()) {
					// A cancelled loader reaches neither branch, so the status stays LOADING and
					// null is returned.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// Starts true so that invalid input falls through to the error report below.
		boolean saveFails = true;

		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			saveFails = false;
			// The loader field now holds the save task, which onDestroy leaves running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Create an Intent to Broadcast that we have completed the save.

					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
					saveFails = true;
				}
			}
		}

		if (saveFails) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast the current status, with the filename and playlist ID when known.

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever setStatus recorded last, so setStatus must run before every call.
		localIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These read the persisted status and not the instance field, so any component can call them
	 * without the service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Also called by onHandleIntent after each successful load or expand.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
