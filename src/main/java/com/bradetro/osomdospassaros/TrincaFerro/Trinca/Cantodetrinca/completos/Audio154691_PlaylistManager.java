/*
 * An IntentService that loads, expands and saves a shared Playlist on its worker thread and
 * reports each outcome through local broadcasts. Each action sets a PlaylistStatus through
 * setStatus, which keeps it in a volatile field and also commits it to private SharedPreferences,
 * so the static getStatus-based helpers can read progress from any ContextWrapper. A successful
 * load or expand stores the result in the static loadedPlaylist, which later expand and save
 * requests read, so those requests need a prior load or a setLoadedPlaylist call. Cancel intents
 * are caught in onStartCommand on the main thread, which sets a flag and cancels the current
 * loader or expander while a queued request is still running.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Playlist.PlaylistExpander;
import com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154691_PlaylistManager extends IntentService {
	/**
	 * Name of the private SharedPreferences file where setStatus commits the status under
	 * PREF_STATUS; getPreferencesName returns the same string.
	 */
	private static final String PREFERENCES_NAME = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager";
	private static final String EXTRA_FILENAME = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";	
	/**
	 * Intents from createLoadIntent carry 0 here, which turns off the staleness check; an
	 * ACTION_LOAD intent without this extra gets 86400000 ms in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager.action.EXPAND";	
	private static final String ACTION_SAVE = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager.action.CANCEL";	
	private static final String BROADCAST_ERROR = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so every instance in the process shares it; it is written after a successful load or
	 * expand and by setLoadedPlaylist, and read by expand and save.
	 */
	private static Playlist loadedPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread by onHandleIntent and touched from the main
	 * thread by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, by onStartCommand, so any later LOAD or EXPAND handled by this same
	 * instance takes its cancellation branch.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds an explicit intent for this service with a max age of 0, so the load accepts the file
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(
				ACTION_LOAD, null, context, Audio154691_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable. It also returns null, with
	 * status left at LOADING, when the loader reports cancelled, and with ERROR_LOADING when it
	 * reports failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Age is measured from this start time. With a max age of 86400000, a timestamp
				// 1000 ms after start gives -1000 and is STALE, and a timestamp two days earlier
				// gives 172800000, which is also STALE.
				long startMillis = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileAgeInMillis =
						startMillis - playlistLoader.timestamp;

					if (
						(maxAgeInMillis > 0) && (
							(fileAgeInMillis < 0) ||
							(fileAgeInMillis > maxAgeInMillis)
						)
					) {
						setStatus(PlaylistStatus.STALE);

						return null;
					}

					playlist = playlistLoader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Cancelled without failing returns null and leaves status untouched; the
					// caller's cancellation check then sets CANCELLED_LOADING.
					return playlist;
				}
			}
			catch (FileNotFoundException e) {
				playlist = null;

				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				playlist = null;

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, or UNKNOWN if nothing has been stored yet.
	 * Enum valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			playlistStatus =
				PlaylistStatus.valueOf(
					prefs.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	public static String getPreferencesName() {
		return "com.samplestudio.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154691.PlaylistManager";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename goes straight to ERROR_SAVING. Otherwise the
	 * status moves through SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first because broadcastError reads it. commit() writes synchronously,
	 * so getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this; a null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(
				EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * This helper and the two below read the persisted status, not this instance's field, so they
	 * work without a running service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);

		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);

		return (
			(playlistStatus == PlaylistStatus.LOADING) ||
			(playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);

		return (
			(playlistStatus == PlaylistStatus.SAVING) ||
			(playlistStatus == PlaylistStatus.EXPANDING));
	}

	public Audio154691_PlaylistManager() {
		super("Audio154691_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running; any other pending or running loader is marked
		// cancelled.
		if (
			(status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			(playlistLoader.isPending() || playlistLoader.isRunning())
		) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (
			(playlistExpander != null) &&
			(playlistExpander.isRunning() || playlistExpander.isPending())
		) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

				// Cancellation is checked before the null result, so a cancelled load sends an
				// error broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (
					cancelled || ((playlistLoader != null) &&
					playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				// The status extra is whatever loadPlaylist set: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before AudioService is told and before the broadcast goes out, so
						// receivers calling getLoadedPlaylist see the new playlist.
						loadedPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Snapshot of the static field, so a concurrent setLoadedPlaylist does not change
				// which playlist this request expands.
				Playlist currentPlaylist = loadedPlaylist;

				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Resources resources = null;
					// Each extra names a string-array resource, and the arrays read from them are
					// passed to addTracks in this order: files, titles, descriptions, types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces false. A null filename still reads the flag, and if
					// it is true, savePlaylist later reports ERROR_SAVING.
					boolean saveAfterExpanding =
						("".equals(filename)) ?
						false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if (cancelled) {
						playlist = null;
	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						resources = getResources();
	
						if (resources != null) {
							playlistExpander =
								new PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);
	
							if (playlistExpander != null) {
								String[] fileArray = resources.getStringArray(
									filesResId);
								String[] titleArray =
									resources.getStringArray(
										titlesResId);
								String[] descArray =
									resources.getStringArray(descResId);
								String[] typeArray =
									resources.getStringArray(typesResId);
	
								// Copies the current playlist's metadata onto the expander so the
								// built playlist keeps it; id and title go in through the
								// constructor.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.coverImage = currentPlaylist.coverImage;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.version = currentPlaylist.version;
	
								playlist =
									playlistExpander.addTracks(
										fileArray, titleArray, descArray,
										typeArray).build();
							}
						}
					}
	
					// If onStartCommand or onDestroy cancelled the expander during the build, the
					// request reports CANCELLED_EXPANDING even when build returned a playlist.
					if (
						(playlistExpander != null) &&
						(playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before loadedPlaylist is
						// replaced a few steps below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;

							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	
						// Saving runs on the same worker thread after the EXPANDED broadcast, so
						// the status then moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With nothing loaded there is no id to report, so the error broadcast carries
					// only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			
			// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
			// runs queued requests one at a time. This lets a cancel reach the work in progress.
			// The CANCEL intent is still passed to super and queued, and onHandleIntent ignores
			// it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
