/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * LOAD reads a file through Playlist.PlaylistLoader, EXPAND builds a larger playlist from
 * string-array resources with Playlist.PlaylistExpander, and SAVE writes the shared playlist to a
 * file. The playlist in use is kept in a static field that other code reads and replaces through
 * the static accessors. Each setStatus call also stores the status in SharedPreferences, so the
 * static is-methods can report progress without a service instance. CANCEL is handled on the main
 * thread in onStartCommand, which sets a flag and cancels the current loader or expander through
 * volatile fields.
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

public class Audio154689_PlaylistManager extends IntentService
{
   /**
    * Set in onCreate and used for every broadcast, so no job may broadcast before the service has
    * been created.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Action and broadcast names in this class start with this prefix followed by "action." or
    * "broadcast."; extra keys use a different prefix and do not start with it.
    */
   public static String getActionPrefix() {
      return "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.";
   }
   /**
    * Used as the SharedPreferences file name, so setStatus and readStatus must both pass exactly
    * this string to share one store.
    */
   private static final String CLASSNAME = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager";
   /**
    * Static so it outlives the service between jobs; LOAD and EXPAND replace it, and EXPAND and
    * SAVE read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
    * reads them on the worker thread.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader fileTask;

   /**
    * The status starts as UNKNOWN in memory only; nothing is stored until the first setStatus
    * call.
    */
   public Audio154689_PlaylistManager() {
      super("Audio154689_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
    * when maxAge is greater than 0.
    */
   static Intent createLoadIntent(final Context context, final String filename) {
      final Intent intent = new Intent("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.action.LOAD", null, context, Audio154689_PlaylistManager.class);
      intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null whenever the playlist cannot be used, leaving the reason in status; only a
    * cancelled load returns null without changing status, and onHandleIntent detects that case on
    * its own.
    */
   private Playlist loadPlaylist(final String filename, final long maxAge) {
      Playlist playlist = null;
      this.fileTask = new Playlist.PlaylistLoader();
      if (this.fileTask == null) {
         return playlist;
      }
      try {
         // The time is taken before the load starts, so the time spent loading does not count
         // toward the age.
         final long currentTimeMillis = System.currentTimeMillis();
         this.fileTask.load(this, filename);
         if (this.fileTask.isCancelled()) {
            return playlist;
         }
         if (this.fileTask.hasFailed()) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
         }
         // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before currentTimeMillis,
         // age is 90,000,000, which exceeds maxAge, so the result is STALE and null. A timestamp
         // later than the current time gives a negative age and is also treated as STALE.
         final long age = currentTimeMillis - this.fileTask.timestamp;
         if (maxAge > 0L && (age < 0L || age > maxAge)) {
            this.setStatus(PlaylistStatus.STALE);
            return null;
         }
         playlist = this.fileTask.getPlaylist(this);
         this.setStatus(PlaylistStatus.FRESH);
         return playlist;
      }
      catch (FileNotFoundException ex) {
         this.setStatus(PlaylistStatus.NOT_FOUND);
         return playlist;
      }
      catch (IOException ex) {
         ex.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_LOADING);
         return playlist;
      }
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet. The stored string must be the name of a
    * PlaylistStatus constant, because valueOf accepts only those names.
    */
   static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
      if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * A null playlist or an empty or null filename ends as ERROR_SAVING with an ERROR broadcast,
    * and no loader is created. On success the status moves from SAVING to SAVED and PLAYLIST_SAVED
    * carries the filename.
    */
   private void savePlaylist( Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
         return;
      }
      this.setStatus(PlaylistStatus.SAVING);
      this.fileTask = new Playlist.PlaylistLoader(playlist);
      if (this.fileTask == null) {
         return;
      }
      try {
         this.fileTask.save(this, filename);
         this.setStatus(PlaylistStatus.SAVED);
         final Intent intent = new Intent();
         intent.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intent.addCategory("android.intent.category.DEFAULT");
         intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
         this.broadcastManager.sendBroadcast(intent);
      }
      catch (IOException ex) {
         ex.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }
   }

   /**
    * Updates the in-memory field first, then writes the name through commit, which writes
    * synchronously on the calling worker thread before the next job step runs.
    */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      final SharedPreferences sharedPreferences = this.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         final SharedPreferences.Editor edit = sharedPreferences.edit();
         if (edit != null) {
            edit.putString("STATUS", status.name());
            edit.commit();
         }
      }
   }
    /**
     * The STATUS extra is taken from the current status field, so each caller sets the error
     * status before calling this method. Null filename or playlistId values are left out of the
     * intent instead of being added as null extras.
     */
    private void broadcastError( String filename,  String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
   static Playlist getCurrentPlaylist() {
      return Audio154689_PlaylistManager.currentPlaylist;
   }

   static boolean isExpanding(final ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading as well as expanding.
    */
   static boolean isLoading(final ContextWrapper contextWrapper) {
      final PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns true for EXPANDING as well as SAVING.
    */
   static boolean isSaving(final ContextWrapper contextWrapper) {
      final PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static void setCurrentPlaylist( Playlist currentPlaylist) {
      Audio154689_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A loader whose status is SAVING is left alone, so a save that is still in progress is not
    * marked cancelled when the service is destroyed. Pending or running loads and expansions are
    * cancelled.
    */
   @Override
   public void onDestroy() {
      if (this.status != PlaylistStatus.SAVING && this.fileTask != null && (this.fileTask.isPending() || this.fileTask.isRunning())) {
         this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the default is 86,400,000 ms (24 hours); intents from
            // createLoadIntent always carry 0, which turns off the age check.
            long maxAge = intent.getLongExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }
            // The cancellation check runs after the load returns, because a CANCEL may set
            // cancelled or mark fileTask cancelled from the main thread while the load is running.
            // The expander is checked too, and it may still be set from an earlier EXPAND in the
            // same service instance.
            Playlist playlist = this.loadPlaylist(filename, maxAge);
            if (this.cancelled || (this.fileTask != null && this.fileTask.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }
            // The STATUS extra tells apart stale, not found, and a load error or failed open.
            if (playlist == null) {
                    // PLAYLIST_NOT_LOADED carries the status that loadPlaylist set: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            final Intent broadcast = new Intent();
            broadcast.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The static playlist is replaced before AudioService is notified and before the
            // broadcast is sent, so getCurrentPlaylist already returns the new playlist when
            // receivers run.
            setCurrentPlaylist(playlist);
            AudioService.onPlaylistLoaded(playlist);
            broadcast.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
            }
         if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is stored before any checks, so isExpanding, isLoading and isSaving all
            // report true until this job ends with another status.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audio154689_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }
            // The id is copied now so that the error broadcasts below still name the playlist that
            // was being expanded.
            String playlistId = currentPlaylist.id;
            // Each of the four ids must name a string-array resource, because getStringArray
            // throws Resources.NotFoundException for an unknown id, including the default of 0.
            final int filesResId = intent.getIntExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME");
            // Saving requires a non-empty filename and the SAVE_AFTER_EXPANDING flag. A null
            // filename still passes the empty-string test, and savePlaylist then ends as
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            if (this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, currentPlaylist.id);
               return;
            }
            else if (currentPlaylist != null) {
               final Resources resources = this.getResources();
               if (resources != null) {
                  // The new playlist keeps the current playlist's id, title, base path, album,
                  // author and artwork; only the tracks come from the resource arrays.
                  this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                  if (this.expander != null) {
                     final String[] files = resources.getStringArray(filesResId);
                     final String[] titles = resources.getStringArray(titlesResId);
                     final String[] descriptions = resources.getStringArray(descriptionsResId);
                     final String[] trackTypes = resources.getStringArray(trackTypesResId);
                     final Playlist.PlaylistExpander expander = this.expander;
                     expander.basePath = currentPlaylist.basePath;
                     expander.album = currentPlaylist.album;
                     expander.author = currentPlaylist.author;
                     expander.artwork = currentPlaylist.artwork;
                     expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }
            // Checked after build returns, because a CANCEL received during the build cancels this
            // expander from the main thread. The expanded result is then thrown away and the
            // current playlist stays unchanged.
            if (this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }
            if (expanded != null) {
               // The order is EXPANDED status, then the AudioService notice, then a new current
               // playlist with a PLAYLIST_EXPANDED broadcast, and finally an optional save. A save
               // failure changes the status to ERROR_SAVING after EXPANDED has already been
               // broadcast.
               this.setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(expanded);
               if (expanded != null) {
                  final Intent broadcast = new Intent();
                  broadcast.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  setCurrentPlaylist(expanded);
                  broadcast.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(broadcast);
               }
               if (!saveAfterExpanding) {
                  return;
               }
               this.savePlaylist(expanded, filename);
            }
            else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
            }
         }
         else if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is also set inside savePlaylist; setting it here first makes isSaving true
            // before the current playlist and filename are read.
            this.setStatus(PlaylistStatus.SAVING);
            final Playlist currentPlaylist = Audio154689_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.PlaylistManager.extra.FILENAME");
            this.savePlaylist(currentPlaylist, filename);
            }
         // CANCEL is handled in onStartCommand

         return;
      }
   }

   @Override
   public int onStartCommand( Intent intent, int flags, int startId) {
      // CANCEL is handled here because onStartCommand runs on the main thread while onHandleIntent
      // may be busy with another job on the worker thread. The intent is still passed to super,
      // which queues it, and onHandleIntent matches no branch for it and returns.
      if (intent != null && "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.Audio154689.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if (this.fileTask != null) {
            this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (this.expander != null) {
            this.expander.cancel();
         }
         // stopSelf is called after the flag and the cancel calls, so the running job sees the
         // cancellation when its current step returns.
         this.stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
