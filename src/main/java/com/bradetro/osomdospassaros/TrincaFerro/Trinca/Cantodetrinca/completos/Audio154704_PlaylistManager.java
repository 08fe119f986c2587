/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. An expand rebuilds
 * the shared current playlist with tracks from string-array resources and may then save it, and a
 * save writes the current playlist to a file. Each status change goes both to a volatile field and
 * to a private SharedPreferences entry, so the static isLoading, isSaving and getStatus checks
 * work from any ContextWrapper without an instance.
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

public class Audio154704_PlaylistManager extends IntentService {

	// Intent ACTIONS.
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

  // Broadcast ACTIONS
  private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

  /**
   * The store name is fixed, so the instance method setStatus and the static getStatus read and
   * write the same preferences file from any context.
   */
  private static final String PREFERENCES_NAME = "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154704.PlaylistManager";
  private static final String PREFERENCE_STATUS = "STATUS";

  // Default time to live. 24 hours.
	private static final long DEFAULT_TIME_TO_LIVE_MILLISECONDS = 1000 * 60 * 60 * 24;

	// Constants.
  // Intent EXTRAS
	private static final String EXTRA_FILENAME = "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME";
	/**
	 * Used only when a load intent lacks this extra; a value of 0 or less means any age is
	 * accepted (see loadPlaylist). The default 1000*60*60*24 is 86,400,000 ms, well within int
	 * range.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource ID extras name the string arrays read by the expand action; an absent one
	 * reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID";

  // Local Broadcast Manager.
  private LocalBroadcastManager broadcastManager;

	// One and only playlist.
	private static Playlist currentPlaylist = null;
	
	// Instance of PlaylistLoader.  Provides Playlist loading functionality.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

  // Playlist manager status.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio154704_PlaylistManager() {
		super("Audio154704_PlaylistManager");
	}

  /**
   * Creates an Intent to load a Playlist with no maximum age.
   *
   * @param context Context.
   * @param filename String.
   * @return Intent.
   */

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio154704_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 turns off the age check in loadPlaylist, unlike the 24-hour default used when the extra is
    // absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
    return intent;
  }

  /**
   * Loads a Playlist from a file.
   * @param filename String.
   * @param maxAgeInMilliseconds long.
   * @return Playlist.
   */

  private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    // Kept in a field rather than a local so onStartCommand and onDestroy can mark it cancelled
    // while load runs.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (loader != null) {
      try {
        // The time is read before loading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        // If the loader was cancelled or failed, the playlist stays null; only a failure changes
        // the status.
        if (!(loader.isCancelled() || loader.hasFailed())) {
          // Example: with maxAge 86,400,000 and a timestamp 7,200,000 ms before now, age is
          // 7,200,000 and the playlist passes as FRESH. A timestamp after now gives a negative
          // age, which is STALE unless maxAge is 0 or less.
          long age = now - loader.timestamp;

          if (maxAgeInMilliseconds <= 0L || (age >= 0L && age <= maxAgeInMilliseconds)) {
            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

          }
          else {
            setStatus(PlaylistStatus.STALE);

            playlist = null;
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // This catch must come before IOException, its superclass, or NOT_FOUND could never be
        // set.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Called from the static initializers of the action and broadcast constants, so its string
   * prefixes every one of them; the extras use their own full strings.
   */
  public static String getPackagePrefix() {
    return "com.birdapps.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos" + ".Audio154704.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so both checks report busy during
   * an expand.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Static, so the playlist outlives any one service instance and is shared with callers of
   * setCurrentPlaylist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Null or empty input fails without touching the loader. Otherwise the playlist is wrapped in a
   * new PlaylistLoader stored in the loader field and written, and a saved broadcast carrying the
   * filename is sent. Both failure paths set ERROR_SAVING before broadcastError, which reads that
   * status.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
    }
    else {
      // Save
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);

          // Broadcast save completed.
          setStatus(PlaylistStatus.SAVED);

          Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException e) {
          e.printStackTrace();

          setStatus(PlaylistStatus.ERROR_SAVING);

          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The field serves this instance (onDestroy, broadcasts), while the preference is what the
   * static queries read. commit returns only after the write, so a getStatus call made afterwards
   * reads the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 
      MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREFERENCE_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status field, so each caller sets the failing status first; the filename
   * and playlist ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if the
   * stored text is not the name of a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 
      MODE_PRIVATE);

    if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
        PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Every result path sends through this manager, so it must exist before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A save in progress is left to finish so its file write is not cut off; a running expand is
   * cancelled in any case.
   */
  @Override
  public void onDestroy() {
    // Interrupt the PlaylistLoader if it is running, unless a save is in progress.
    if (!(status == PlaylistStatus.SAVING)) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  	// Get intent data. 
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOADING is stored first so isLoading reports true for the whole load.
			if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,DEFAULT_TIME_TO_LIVE_MILLISECONDS);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist results = loadPlaylist(filename, maxAge);

          // Cancel if loading was cancelled.
          if (cancelled || (loader != null && loader.isCancelled()) 
            || (expander != null && expander.isCancelled())) {
            // Cancellation wins over any result: a playlist loaded before the cancel is discarded
            // and currentPlaylist is left unchanged.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (results != null) {
            // Broadcast a successful load.
            if (results != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced before AudioService is told and before the
              // broadcast, so receivers calling getCurrentPlaylist see the new one. The status
              // stays FRESH, as loadPlaylist set it.
              Audio154704_PlaylistManager.currentPlaylist = results;
              AudioService.onPlaylistLoaded(results);
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, results.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else {
            // Broadcast an unsuccessful load.
            Intent failIntent = new Intent();
            failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            failIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status left by loadPlaylist, for example STALE or NOT_FOUND, tells receivers why
            // nothing was loaded.
            failIntent.putExtra(EXTRA_STATUS, status.name());
            failIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(failIntent);
          }
        }
			}
			else if (ACTION_EXPAND.equals(action)) {
        String playlistId = null;

        setStatus(PlaylistStatus.EXPANDING);

        Playlist results = null;

        // Expansion works on the shared current playlist; with none loaded it ends at
        // ERROR_EXPANDING and the error carries no IDs.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          playlistId = playlist.id;

          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String filename = intent.getStringExtra(EXTRA_FILENAME);

          // "".equals(null) is false, so a null filename still lets the flag through; savePlaylist
          // then rejects it with ERROR_SAVING after the expanded broadcast.
          boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Only a cancel that arrived before this point is caught here; a later one is seen
          // through expander.isCancelled below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            // Create playlist;
            Resources resources = getResources();

            if (resources != null) {
              // The new expander reuses the playlist's ID and title, and the four fields copied
              // below carry the rest of its metadata into the built playlist.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

              if (expander != null) {
                // Read track data from resources.
                String[] fileNames = resources.getStringArray(filesResId);
                // An absent resource ID extra is 0, and getStringArray throws
                // Resources.NotFoundException for an ID it cannot find.
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.description = playlist.description;
                expander.artworkUrl = playlist.artworkUrl;
                expander.author = playlist.author;
                expander.sourceUrl = playlist.sourceUrl;

                // Expand tracks.
                Playlist expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                results = expandedPlaylist;
              }
            }
          }

          // A cancel during addTracks or build is checked before the result, so a built playlist
          // is dropped and currentPlaylist is kept.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (results != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Broadcast that playlist was expanded.
            AudioService.onPlaylistExpanded(results);

            if (results != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // AudioService.onPlaylistExpanded has already run with the results before the shared
              // playlist is replaced here, the reverse of the load path.
              Audio154704_PlaylistManager.currentPlaylist = results;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, results.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }

            // Save if told to do so.
            if (saveAfterExpanding) {
              // A save moves the status on to SAVING and then to SAVED or ERROR_SAVING, so in that
              // case EXPANDED is not the final status.
              savePlaylist(results, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
			}
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever the shared current playlist is; a null playlist or empty filename ends in
        // ERROR_SAVING inside savePlaylist.
        Playlist playlist = currentPlaylist;

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
		}
	}

  /**
   * Runs on the main thread when an intent arrives, before it is queued, so a cancel reaches work
   * that onHandleIntent is still running. The cancel intent is still passed to super and queued,
   * where onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        
        // Interrupt PlaylistLoader load if in loading state.
        if (loader != null) {
          // loadPlaylist and the load action see this through loader.isCancelled.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // stopSelf leads to onDestroy, which repeats the cancel checks on whatever is still
        // pending or running.
        this.stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
// END Playlist Manager
