package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio154713_PlaylistManager extends IntentService
{
  /* info about playlist */
  private static Playlist loadedPlaylist;

  /**
   * Written by onStartCommand on the main thread and read on the worker thread that runs
   * onHandleIntent, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the value stored under "STATUS" in preferences. It is only assigned in setStatus,
   * which keeps the two equal.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /* Actions and extras for this service */
  private static final String ACTION_ROOT = "com.exampleauthor.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154713.PlaylistManager";
  private static final String ACTION_LOAD = ACTION_ROOT + ".action.LOAD";
  private static final String ACTION_SAVE = ACTION_ROOT + ".action.SAVE";
  private static final String ACTION_CANCEL = ACTION_ROOT + ".action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_ROOT + ".action.EXPAND";
  static final String ACTION_PLAYLIST_LOADED = ACTION_ROOT + ".broadcast" + ".PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_ROOT + ".broadcast" + ".PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED = ACTION_ROOT + ".broadcast" + ".PLAYLIST_EXPANDED";
  static final String ACTION_ERROR = ACTION_ROOT + ".broadcast" + ".ERROR";
  static final String ACTION_PLAYLIST_SAVED = ACTION_ROOT + ".broadcast" + ".PLAYLIST_SAVED";

  private static final String EXTRA_ROOT = "com.exampleauthor.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager";
  public static final String EXTRA_FILENAME = EXTRA_ROOT + ".extra.FILENAME";
  /* Title, descriptions, track types names in xml string array resource files */
  public static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + ".extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + ".extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + ".extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + ".extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + ".extra.SAVE_AFTER_EXPANDING";
  /* status of playlist manager */
  static final String EXTRA_STATUS = EXTRA_ROOT + ".extra.STATUS";
  /* maximum age in milliseconds of a saved playlist to still be considered loadable */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + ".extra.MAX_AGE_MILLISECS";

  static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + ".extra.PLAYLIST_ID";

  public Audio154713_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio154713_PlaylistManager");
    }

  /*
   * Create intent for loading a saved Playlist. filename
   * specifies the file to load the playlist from. The maximum age is set to 0,
   * so the saved playlist is loaded regardless of its age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio154713_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 turns the age check in loadPlaylist off. An intent without this extra gets one day
    // (86400000 ms) instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the header, checks its age, then reads the body. Returns null when the file is stale,
   * missing, unreadable, cancelled or failed. Status is set for stale, missing and unreadable
   * files.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    Playlist loadedPlaylist = null;

    loader = new Playlist.PlaylistLoader();

    if (null != loader)
    {
      try
      {
        // Taken before the header is read, so time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        loader.load(Audio154713_PlaylistManager.this, filename);
        // A cancelled header read returns null here without setting a new status.
        if (!(loader.isCancelled() || loader.hasFailed()))
        {
          long ageMillis = now - loader.timestamp;
          // Only a positive limit is checked. A save time in the future (negative age) also counts
          // as stale. Example: with a limit of 86400000 and a save 90000000 ms ago, the file is
          // stale.
          if (0 < maxAgeMillis && (0 > ageMillis || ageMillis > maxAgeMillis))
          {
            /*
             * Data file too old, don't use it - cache expired.
             */
            /* update status */
            setStatus(PlaylistStatus.STALE);
            return null;
          }

          loadedPlaylist = loader.getPlaylist(Audio154713_PlaylistManager.this);
          // FRESH is set only after the body read finishes without an exception.
          setStatus(PlaylistStatus.FRESH);
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e)
      {
        // FileNotFoundException extends IOException, so it has to be caught first. A missing file
        // is reported as NOT_FOUND, not ERROR_LOADING.
        loadedPlaylist = null;
        /*
         * File does not exist yet.
         */
        /* update status */
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e)
      {
        loadedPlaylist = null;
        e.printStackTrace();
        /* update status */
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

  /*
   * return the status saved persistently, or UNKNOWN if none was saved
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* Saved persistently in Preferences */
    SharedPreferences saved = context.getSharedPreferences(ACTION_ROOT, MODE_PRIVATE);
    if (null != saved && saved.contains("STATUS"))
    {
      // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
      // Only setStatus should write this key.
      status = PlaylistStatus.valueOf(saved.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /*
   * return prefix to be used to generate string constant for actions, extras,
   * bundles, etc. defined by each activity
   */
  public static String getActionPrefix()
  {
    return ACTION_ROOT + ".";
  }

  /*
   * set playlist that is loaded in Activity memory so it can be saved
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /*
   * save given playlist to given file. Only store in file, don't set
   * loaded playlist.
   */
  private void savePlaylist(Playlist playlist, final String filename)
  {
    boolean saved = false;
    // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
    // broadcast.
    if ((null != playlist) && (null != filename && !("".equals(filename))))
    {
      /* update status */
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);

      if (null != loader)
      {
        try
        {
          loader.save(Audio154713_PlaylistManager.this, filename);
          saved = true;

          /* update status and broadcast playlist saved */
          setStatus(PlaylistStatus.SAVED);
          Intent playlistSaved = new Intent();
          playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
          playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSaved.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(playlistSaved);

        } catch (IOException e)
        {
          e.printStackTrace();
          saved = false;
        }
      }
    }
    if (!saved)
    {
      /* update status and broadcast error saving */
      setStatus(PlaylistStatus.ERROR_SAVING);
      // playlistId is always null for save errors. The filename is passed on and may itself be
      // null.
      broadcastError(filename, null);
    }
  }

  /*
   * set status both in memory and into persistent storage that can be read
   * outside of this service's runtime
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    /* Save persistently in SharedPreferences */
    SharedPreferences saved = getSharedPreferences(ACTION_ROOT, MODE_PRIVATE);
    if (null != saved)
    {
      SharedPreferences.Editor editor = saved.edit();
      if (null != editor)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so readStatus sees the new value once this returns. This
        // only runs on the worker thread, where blocking is acceptable.
        editor.commit();
      }
    }
  }

  /*
   * Broadcast error
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    Intent error = new Intent();
    error.setAction(ACTION_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports whatever status was set last, so callers set the status before calling this.
    error.putExtra(EXTRA_STATUS, status.name());
    if (null != filename)
    {
      error.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId)
    {
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(error);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /*
   * return true if expanding is currently underway, otherwise false
   */
  static boolean isExpanding(ContextWrapper context)
  {
    // Reads the persisted value, so it works from outside the service. It reflects the last status
    // written, even by an instance that has since stopped.
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)));
  }
  /*
   * return true if saving or expanding is currently underway, otherwise false
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)));
  }

  @Override
  public void onCreate()
  {
    // broadcastManager has to exist before any intent is handled. onCreate runs before
    // onHandleIntent.
    super.onCreate();
    /* saves local references that we need */
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy()
  {
    /* cancel any possible effect on playlist */
    if (status != PlaylistStatus.SAVING)
    {
      // While status is SAVING, the loader is left alone so the write can finish. Otherwise an
      // active load or save is marked cancelled.
      if ((null != loader) && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (null != expander)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        /* update status */
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the limit is 86400000 ms, one day. createLoadIntent passes 0 to
        // accept any age.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if (null == filename || "".equals(filename))
        {
          /* update status and broadcast error loading */
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation from the flag, the loader or the expander wins over any result. The
        // expander may be left over from an earlier EXPAND intent.
        if (!cancelled && ((null == loader) || !loader.isCancelled()) && ((null == expander) || !expander.isCancelled()))
        {
          if (null != playlist)
          {
            if (null != playlist)
            {
              Intent playlistLoaded = new Intent();
              playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
              playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so receivers calling getLoadedPlaylist get this
              // playlist.
              loadedPlaylist = playlist;
              AudioService.onPlaylistLoaded(playlist);
              playlistLoaded.putExtra(EXTRA_FILENAME, filename);
              playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(playlistLoaded);
            }
          } else
          {
            Intent playlistNoLoaded = new Intent();
            playlistNoLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
            playlistNoLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the header
            // read failed.
            playlistNoLoaded.putExtra(EXTRA_STATUS, status.name());
            playlistNoLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistNoLoaded);
          }
        } else
        {
          /* update status and broadcast loading cancelled */
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action))
      {
        /* update status */
        setStatus(PlaylistStatus.EXPANDING);

        /*
         * Playlist to expand needs to have been either just previously loaded or
         * just completed
         */
        final Playlist playlistToExpand = loadedPlaylist;
        // loadedPlaylist is static. It may come from setLoadedPlaylist or from a load handled by
        // an earlier instance of this service.
        if (null != playlistToExpand)
        {
          Playlist expandedPlaylist = null;
          final String oldId = playlistToExpand.id;

          // All four ids must be sent. 0 names no resource, and getStringArray then throws
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String finalSaveName = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null one with the flag set still reaches
          // savePlaylist, which reports ERROR_SAVING.
          boolean saveFinal = ("".equals(finalSaveName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled)
          {
            /* update status and broadcast expanding cancelled */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldId);
            return;
          } else
          {
            /*
             * Expand list of entities to full playlist with names, descriptions, etc.
             */
            do
            {
              // Each break leaves expandedPlaylist null, which ends as ERROR_EXPANDING below.
              if (null == playlistToExpand)
              {
                break;
              }
              Resources res = getResources();
              if (null == res)
              {
                break;
              }
              expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              if (null == expander)
              {
                break;
              }
              final String[] playlistFiles = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResId);
              /* Copy metadata from the playlist being expanded */
              expander.title = playlistToExpand.title;
              expander.author = playlistToExpand.author;
              expander.description = playlistToExpand.description;
              expander.albumId = playlistToExpand.albumId;
              expandedPlaylist = expander.addTracks(playlistFiles, titles, descriptions, trackTypes).build();
            } while (false);
          }

          /* Was expansion explicitly cancelled? */
          if (null != expander && expander.isCancelled())
          {
            /* update status and broadcast expanding cancelled */
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldId);
            return;
          }

          if (null != expandedPlaylist)
          {
            /* update status */
            setStatus(PlaylistStatus.EXPANDED);

            /*
             * Notify the audio service of the expansion
             */
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (null != expandedPlaylist)
            {
              Intent playlistExpanded = new Intent();
              playlistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
              playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers calling getLoadedPlaylist get the
              // expanded playlist.
              loadedPlaylist = expandedPlaylist;
              playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(playlistExpanded);
            }

            /*
             * Save the expanded playlist if requested.
             */
            if (saveFinal)
            {
              // savePlaylist moves the status to SAVING and then to SAVED or ERROR_SAVING,
              // replacing EXPANDED.
              savePlaylist(expandedPlaylist, finalSaveName);
            }
          } else
          {
            /* update status and broadcast error expanding */
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldId);
          }
        } else
        {
          /* update status and broadcast error expanding */
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action))
      {
        /* update status */
        setStatus(PlaylistStatus.SAVING);

        /*
         * Playlist to save is the one currently set as loaded
         */
        final Playlist playlistToSave = loadedPlaylist;
        // A null loadedPlaylist, or a missing or empty filename, ends as ERROR_SAVING.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave, filename);
      } else if (ACTION_CANCEL.equals(action))
      {
        /* cancelling is handled in onStartCommand */
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (null != intent)
    {
      String action = intent.getAction();
      // Handled here on the main thread because onHandleIntent takes intents one at a time. A
      // cancel queued there would only run after the work it should stop.
      if (ACTION_CANCEL.equals(action))
      {
        // Never reset, so every later LOAD or EXPAND handled by this instance ends as cancelled.
        cancelled = true;
        if (null != loader)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander)
        {
          expander.cancel();
        }
        /* Stop self now */
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
