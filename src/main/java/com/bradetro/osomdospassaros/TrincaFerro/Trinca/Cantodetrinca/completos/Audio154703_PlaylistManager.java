/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, publishing each outcome as a local broadcast. Every step records a PlaylistStatus
 * both in memory and in private SharedPreferences, so other components can poll progress through
 * the static readers without binding to the service. The latest Playlist lives in a static field
 * shared with callers: a successful load or expand replaces it, expand requires it to be set, and
 * save writes it out. Cancel requests are handled on the main thread in onStartCommand, which
 * flags the loader, expander and service so the worker aborts at its next check.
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

public class Audio154703_PlaylistManager extends IntentService {
	public static String getPrefsName() {
		// Builds the same string as PREFS_NAME, so callers can open the preferences this service
		// writes.
		return PACKAGE + ".Audio154703.PlaylistManager";
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// The literal "STATUS" is the value of KEY_STATUS_MESSAGE, the key setStatus writes. A
		// stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * The persisted value is the last one written, so it still reads LOADING or EXPANDING if the
	 * service stopped before writing another status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Holds what the last successful load or expand stored, or what setCurrentPlaylist set; null
	 * until then.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(
			Playlist playlist) {
		currentPlaylist = playlist;
	}

	private static final String PACKAGE = "com.samplestudio.osomdospassaros.TrincaFerro" +
			".Trinca.Cantodetrinca.completos";

	private static final String PREFS_NAME = PACKAGE
			+ ".Audio154703.PlaylistManager";

	/** One day. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String ACTION_LOAD = PACKAGE
			+ ".Audio154703.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE
			+ ".Audio154703.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE
			+ ".Audio154703.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE
			+ ".Audio154703.PlaylistManager.action.CANCEL";

	/**
	 * Extra and key names omit the ".Audio154703" segment that action and broadcast names carry;
	 * KEY_FILENAME below has the same value as EXTRA_FILENAME.
	 */
	private static final String EXTRA_MAX_AGE = PACKAGE
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = PACKAGE
			+ ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE
			+ ".Audio154703.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE
			+ ".Audio154703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE
			+ ".Audio154703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE
			+ ".Audio154703.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PACKAGE
			+ ".Audio154703.PlaylistManager.broadcast.ERROR";

	private static final String KEY_FILENAME = PACKAGE
			+ ".PlaylistManager.extra.FILENAME";
	static final String KEY_PLAYLIST_ID = PACKAGE
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String KEY_STATUS = PACKAGE
			+ ".PlaylistManager.extra.STATUS";
	/**
	 * Plain key shared with readStatus, unlike the package-prefixed KEY_STATUS used in broadcast
	 * extras.
	 */
	private static final String KEY_STATUS_MESSAGE = "STATUS";

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, because it only applies
	 * when maxAge > 0; load intents without this extra get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio154703_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE, 0L);
		return result;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind queued work. The flag is never cleared, so later loads
		// and expands in this same instance abort too. super still queues the CANCEL intent, which
		// onHandleIntent ignores.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public Audio154703_PlaylistManager() {
		super("Audio154703_PlaylistManager");
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while the status is SAVING, so stopping
		// the service does not cancel a write in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING; broadcastError leaves
				// out the null filename extra.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// If service was cancelled while the playlist was loading,
				// report the cancellation instead of the result
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Also abort if the loader or expander reports that it was
				// cancelled
				if ((loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Status stays FRESH from loadPlaylist. currentPlaylist is replaced before
				// AudioService is told and before the broadcast, so receivers calling
				// getCurrentPlaylist see the new playlist.
				if (playlist != null) {
					if (playlist != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						loadIntent
								.putExtra(KEY_FILENAME, playlistFilename);
						loadIntent
								.putExtra(KEY_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
				} else {
					// Reached without cancellation, so status holds what loadPlaylist left: STALE,
					// NOT_FOUND, ERROR_LOADING or still LOADING. A read failure reported by the
					// loader ends here, not in broadcastError.
					Intent notLoadIntent = new Intent();
					notLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadIntent.putExtra(KEY_STATUS, status.name());
					notLoadIntent.putExtra(KEY_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(notLoadIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding fills in the current playlist, so without one there is nothing to
				// expand.
				Playlist shell = currentPlaylist;
				String playlistID = null;
				if (shell != null) {
					playlistID = shell.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A missing extra leaves an ID of 0, and getStringArray throws
				// Resources.NotFoundException for it.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this test, and then savePlaylist rejects it with
				// ERROR_SAVING; only an empty string turns the save off.
				if (!"".equals(playlistFilename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
				}

				Resources res = null;
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shell.id);
					return;
				} else if (shell != null && (res = getResources()) != null) {

					// The new expander carries the shell's id, name and metadata, so the built
					// playlist keeps the shell's identity and only gains tracks.
					expander = new Playlist.PlaylistExpander(playlistID,
							shell.name);
					if (expander != null) {
						String[] tracks = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(
								descriptionsResID);
						String[] trackTypes = res.getStringArray(
								trackTypesResID);
						expander.description = shell.description;
						expander.artwork = shell.artwork;
						expander.category = shell.category;
						expander.source = shell.source;
						playlist = expander
								.addTracks(tracks, titles, descriptions, trackTypes)
								.build();
					}
				}

				// If service was cancelled while the playlist was being
				// expanded, abort rest of operation
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shell.id);
					return;
				}

				// EXPANDED is written before the save, which then moves the status to SAVING and
				// on to SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent
								.putExtra(KEY_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (save) {
						savePlaylist(playlist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, shell.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@SuppressWarnings("deprecation")
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from the start of the read. Example:
				// maxAge 86400000 and a timestamp 90000000 ms before now gives age 90000000 >
				// maxAge, so STALE and null.
				final long now = System.currentTimeMillis();
				loader.load(this,
						playlistFilename);
				// Returns null, and leaves the status at LOADING unless the read failed. The
				// caller's cancellation checks then decide what is reported.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - loader.timestamp;
				// A negative age means a timestamp later than now, which is also treated as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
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

	@SuppressWarnings("deprecation")
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null
				&& !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader; onDestroy checks status before cancelling, which is why
			// SAVING is set first.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this,
						playlistFilename);
				setStatus(PlaylistStatus.SAVED);

				Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(KEY_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(saveIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or on an IOException, and in both cases the error broadcast
		// carries the filename when it is not null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	@SuppressWarnings("deprecation")
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS_MESSAGE, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the in-memory field, so callers set the status before calling
	 * this, as every call site does.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(KEY_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(KEY_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(KEY_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
