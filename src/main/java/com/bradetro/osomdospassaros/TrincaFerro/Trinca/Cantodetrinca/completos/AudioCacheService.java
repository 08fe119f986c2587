/*
 * Keeps a map of cached audio items for one named cache file at a time, and drives separate worker
 * services that download items, save the map, load it and record downloads into other cache files.
 * Work is started by intents sent to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Their results come back as local broadcasts to four receivers, which are
 * registered in onCreate and removed in onDestroy; the service then re-broadcasts them under its
 * own AudioCache actions. The state shared by these paths is the current map and currentFile, a
 * static registry of maps by file name, a pending-URI set and a download counter that keeps the
 * foreground notification up. The changedAt and savedAt stamps decide whether to save when
 * downloads settle or the service is destroyed.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder holding this instance, and command intents arrive through
 * onStartCommand. Both paths act on the same current map, so a switch of file made by one is seen
 * by the other.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Set in onCreate. Every receiver and every re-broadcast goes through it, so these intents
     * stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Map of the cache file named by currentFile. It is created in the constructor, replaced by
     * changeCurrentFile or by a merge, and set to null in onDestroy, which is why the public
     * accessors check it for null.
     */
    AudioCacheMap cacheMap;
    /**
     * When non-null, it gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheStatusListener.StatusCallback statusCallback;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file whose map is cacheMap; empty means no file has been chosen yet.
     * Download intents are tagged with it, so receivers can tell results for the current map from
     * results for a file that has since been left.
     */
    private String currentFile = "";
    /**
     * A cache file to load once the save in flight has ended. loadFile and the saver receiver
     * clear it when that load starts.
     */
    private String nextFile = "";
    /**
     * URIs whose download was started here or reported as DOWNLOADING. Every removal sets the
     * field back to null when the set becomes empty, so readers must go through isPending or check
     * for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by downloadFile that have not yet ended. Each final result for
     * an own or pending URI takes one off, clamped at zero; reaching zero saves the map if it
     * changed and leaves the foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Cache file whose save is in flight, or empty. startSaving will not start a second save of
     * the same name while it is set, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Time the save in flight was started; copied into savedAt only when that save is confirmed.
     */
    private long savingAt;
    private long savedAt;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Stamped on every status change and after every load or merge, and compared with savedAt by
     * hasChanged.
     */
    private long changedAt;
    /**
     * Cache file whose load is in flight, or empty. loadFile skips a repeat request for it, and
     * the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are matched against it.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Shared by all instances and created on first put. ConcurrentHashMap accepts no null keys or
     * values, which is why putCacheMap checks the name and removes the entry instead of storing a
     * null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // file name key
    /**
     * Attached to each map that becomes current. Stamping changedAt first means any status change
     * after a save has started leaves hasChanged true.
     */
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            changedAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The enum is sent by name, as a plain string, so receivers rebuild it with valueOf
            // rather than unparcel an object.
            intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.STATUS", status.name());
            intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusCallback != null)
                statusCallback.onStatusChanged(key, status);
        }
    };
    /**
     * Called by the map when it deletes an item's file. Success becomes a DELETED broadcast;
     * failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map exists from construction on, but its status listener is attached only in onCreate.
     * Until then no status change is broadcast through broadcastManager, which is still null at
     * this point.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(deleteListener);
    }

    @Override
    public void onCreate() {
        IntentFilter intentFilter;
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The string is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        // Notification channels exist only from API 26; on older versions no channel is created
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one in getNotificationBuilder, or
            // notifications on API 26 and up have no channel. Low importance means no sound.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map, or the shared EMPTY placeholder, is replaced with a fresh map owned by
        // this service.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        // Each receiver is built and registered only while its field is null; onDestroy
        // unregisters it and nulls the field again. The DEFAULT category added to each filter lets
        // the broadcasts that carry that category match.
        if (this.downloaderReceiver == null) {
            // Covers all five downloader results, which FileDownloaderReceiver tells apart by
            // action.
            intentFilter = new IntentFilter("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // An empty name means no save is in flight.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // An empty name means no load is in flight.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            intentFilter = new IntentFilter("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        // Each handled action leaves the labelled block with break dispatch. START, and any action
        // not listed, does no work here.
        dispatch: {
            if (!action.equals("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.action.START")) {
                if (action.equals("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.action.SAVE_CACHE")) {
                    String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME");
                    // A missing or empty FILENAME falls back to currentFile. If both are empty,
                    // startSaving gets an empty or null name and ignores it.
                    if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                        fileName = this.currentFile;
                    }
                    // With ONLY_IF_CHANGED set, the save runs only when changedAt is later than
                    // savedAt: changedAt 1500 with savedAt 1000 saves, 1000 with 1000 does not.
                    if (!intent.getBooleanExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.ONLY_IF_CHANGED", false) || this.hasChanged()) {
                        this.saveCache(fileName);
                    }
                    break dispatch;
                }
                if (action.equals("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.action.LOAD_CACHE")) {
                    String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME");
                    if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                        fileName = this.currentFile;
                    }
                    // loadFile ignores an empty name and a name already being loaded.
                    this.loadFile(fileName);
                    break dispatch;
                }
                if (action.equals("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.action.SET_ITEM")) {
                    break dispatch;
                }
                if (action.equals("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.action.DOWNLOAD")) {
                    // The URI, overwrite flag, autoplay flag and PendingIntent are passed on
                    // unchanged; the boolean result is dropped.
                    this.downloadFile(intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI"), intent.getBooleanExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.OVERWRITE", false), intent.getBooleanExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUTOPLAY", false), intent.getParcelableExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUTOPLAY_INTENT"));
                    break dispatch;
                }
                if (action.equals("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.action.DELETE")) {
                    // The FROM_URI extra is the item key here, as it is for downloads.
                    this.deleteCachedFile(intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI"));
                    break dispatch;
                }
            }
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Registers map under filename, or removes that entry when map is null. An empty or null name
     * is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before the first put, or when nothing is registered under
     * that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Both values are millisecond timestamps. savedAt only moves when AudioCacheSaver confirms the
     * file that was being saved, and then takes the time that save started. A change and a save in
     * the same millisecond count as unchanged: changedAt 1000 with savedAt 1000 gives false.
     */
    private boolean hasChanged() {
        return this.changedAt > this.savedAt;
    }

    /**
     * Saves the current file under its own name. Called when the last download ends and from
     * onDestroy.
     */
    private void saveIfChanged() {
        if (this.hasChanged()) {
            this.startSaving(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Like updateStatus and setDownloaded below, this passes the call on to the current map and
     * does nothing after onDestroy has dropped it.
     */
    public void updateProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public void updateStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Writes the boolean "notfound_" plus the file name into the private "AudioCacheService"
     * preferences; for file "old" the key is "notfound_old". mergeAndDelete reads the same key and
     * skips such a file. apply writes to disk in the background.
     */
    private static void markNotFound(final Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Built once and reused, so content text and progress set by one update stay on the builder
     * until the next one; downloadFile clears the text before going to the foreground.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Ongoing, so the user cannot swipe it away while it is shown. setOnlyAlertOnce keeps
            // repeated progress updates from alerting again.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Receivers are removed first, then any unsaved change is saved, then the listeners are
     * detached from the map.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts a save of currentFile when changedAt is later than savedAt, while cacheMap is
        // still set.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // The map can stay reachable through the static registry, so its listeners are cleared
            // to stop it calling back into this destroyed service.
            this.cacheMap.deleteListener = null;
            this.cacheMap.statusListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Refuses an empty name, a null map, or the name already being saved: two SAVE_CACHE requests
     * for "a" before SAVED arrives start one saver.
     */
    private void startSaving(final String savingFile, final AudioCacheMap audioCacheMap) {
        if (savingFile != null && savingFile.length() > 0 && audioCacheMap != null && !savingFile.equals(this.savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name; the map is published in the static
            // registry under that name just before the saver starts.
            putCacheMap(savingFile, audioCacheMap);
            intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME", savingFile);
            this.savingFile = savingFile;
            // This start time, not the time SAVED arrives, is what later becomes savedAt.
            this.savingAt = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and up and startService below.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(final String savingFile) {
        this.startSaving(savingFile, this.cacheMap);
    }

    /**
     * If no map is registered for key, a fresh map (or, when mergeCurrent is true, the current one)
     * becomes current and is registered, and the loader is asked to fill it. Otherwise the
     * registered map becomes current with this service's listeners attached. When mergeCurrent is
     * true, merge is called on it with the previous current map as argument. currentFile is updated
     * in both cases.
     */
    private void changeCurrentFile(String key, boolean mergeCurrent) {
        // The registry decides the path: no map under key means a new or reused map plus a load
        // request, and a registered map means reuse.
        AudioCacheMap cacheMap = getCacheMap(key);
        if (cacheMap == null) {
            if (!mergeCurrent || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(this.deleteListener);
            }
            this.cacheMap.statusListener = statusListener;
            putCacheMap(key, this.cacheMap);
            // The load runs in AudioCacheLoader. Its LOADED result for this name reaches
            // AudioCacheLoaderReceiver, which calls this method again with mergeCurrent true and
            // then takes the map registered under key.
            this.loadFile(key);
        }
        else {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = statusListener;
            // Skipping the same object keeps a map from being merged into itself.
            if(mergeCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFile = key;
    }

    /**
     * Does nothing for the current name. The first file chosen merges the current map into it; any
     * later switch saves the old file first and then switches without merging. A null fileName is
     * not accepted, since length is called on it.
     */
    public void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    this.changeCurrentFile(fileName, true);
                    return;
                }
                // Registering the outgoing map under its own name keeps it reachable even when
                // startSaving skips because that name is already being saved.
                putCacheMap(this.currentFile, this.cacheMap);
                this.saveCache(this.currentFile);
            }
            // Example: with currentFile "a", setCurrentFile("b") saves "a", then looks up "b"; if
            // "b" is not registered, a new empty map becomes current and a load of "b" is
            // requested.
            this.changeCurrentFile(fileName, false);
        }
    }

    /**
     * Safe on a null set and a null key.
     */
    boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Created on first use; receivers set it back to null once it empties.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Starts a download without overwrite, autoplay or a PendingIntent.
     */
    public boolean download(String key) {
        return this.downloadFile(key, false, false, null);
    }

    /**
     * A key that is already pending returns true without starting anything or touching the
     * counter. activeDownloads goes up and the foreground notification starts only when the
     * downloader is started. The counter goes down on a final result for an own or pending key, and
     * the service leaves the foreground when it reaches zero. Returns false for an empty key, no
     * map, or no storage.
     */
    public boolean downloadFile(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (this.isPending(key)) {
            return true;
        }
        if (this.cacheMap != null && key != null && key.length() > 0) {
            // Without overwrite, a key flagged as downloaded whose file still exists is marked
            // READY and reported as ALREADY_IN_CACHE. If the file is gone, the code falls through
            // to a fresh download.
            if (!overwrite && this.cacheMap.isDownloaded(key)) {
                final String path = this.cacheMap.getPath(key);
                if (new File(path).exists()) {
                    this.cacheMap.setStatus(key, CacheItem.Status.READY);
                    final Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCache.addCategory("android.intent.category.DEFAULT");
                    alreadyInCache.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI", key);
                    alreadyInCache.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TO_PATH", path);
                    this.broadcastManager.sendBroadcast(alreadyInCache);
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                // Clearing the text keeps the file name of an earlier download off the new
                // notification.
                final Notification notification = this.getNotificationBuilder().setContentText("").build();
                // Raised before startForeground and only on this path; every decrement in the
                // receivers is meant to match one increment here.
                ++this.activeDownloads;
                // The same id is used for the progress notify calls, so they update this
                // foreground notification in place.
                this.startForeground(R.id.audio_download_notification, notification);
                // QUEUED goes through the status listener, which broadcasts it and stamps
                // changedAt.
                this.cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // Creates the cache directory and its parents if they are missing.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The new name is stored before getPath is called below, so TO_PATH points at the
                // new file.
                final String fileName = this.cacheMap.newFileName(key);
                this.cacheMap.setFileName(key, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI", key);
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TO_PATH", this.cacheMap.getPath(key));
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUTOPLAY", autoplay);
                // The receivers compare this tag with currentFile when the result arrives, so a
                // result that comes back after a switch of file is handled as foreign.
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.OVERWRITE", false);
                // A text/html response, such as an error page served in place of audio, is listed
                // as unacceptable.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(intent);
                // The URI is marked pending only after the downloader has been started.
                this.addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Only the downloaded flag is checked, not whether the file still exists.
     */
    public boolean isInCache(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(key);
        }
        return false;
    }

    public boolean hasEntry(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasEntry(key);
        }
        return false;
    }

    /**
     * With no map, it returns the empty placeholder item rather than null.
     */
    public CacheItem getCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * With no map, it returns an empty path rather than null.
     */
    public String getPath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader as its
     * CANCEL action, and the outcome comes back as a CANCELLED broadcast, which releases the
     * pending mark and the counter.
     */
    public void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            final CacheItem.Status status = this.cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI", key);
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true once the key is flagged as downloaded and storage is available, even though the
     * delete result arrives later. It returns false when there is no map, the key is empty,
     * storage is unavailable, or the item is not flagged.
     */
    public boolean deleteCachedFile(final String key) {
        if (this.cacheMap != null && key != null && key.length() > 0 && StorageUtils.isStorageAvailable() && this.cacheMap.isDownloaded(key)) {
            final String path = this.cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The map is captured now, so the callback updates the map that was current
                    // when the delete started, even if a switch of file happens before the delete
                    // finishes.
                    final AudioCacheMap cacheMap = this.cacheMap;
                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(final boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            }
                            else {
                                AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(new String[] { path });
                    return true;
                }
                // The file is already gone: the flags are cleared at once, and no DELETED
                // broadcast is sent.
                this.cacheMap.setDownloaded(key, false);
                this.cacheMap.setStatus(key, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the loader to load another cache file in MERGE_AND_DELETE mode.
     * AudioCacheLoaderReceiver then merges the current map into that file's map, makes it current,
     * deletes the old file and marks it not found. A file already marked not found, or the current
     * file, is skipped.
     */
    public void mergeAndDelete(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(this.currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME", fileName);
                intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless it is empty or already loading. A queued
     * nextFile of the same name is cleared, since its load has now begun.
     */
    void loadFile(final String loadingFile) {
        if (loadingFile != null && loadingFile.length() > 0 && !loadingFile.equals(this.loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME", loadingFile);
            this.loadingFile = loadingFile;
            this.startService(intent);
            if (loadingFile.equals(this.nextFile)) {
                this.nextFile = "";
            }
        }
    }

    /**
     * Re-broadcasts a finished load or merge under this service's LOADED action.
     */
    void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the downloader, so listeners can read either
     * kind of broadcast the same way.
     */
    void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI", key);
        intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by the delete task callback and by the map's delete listener.
     */
    void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI", key);
        intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a message and the key of the failing item.
     */
    void broadcastError(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load, with the cache file name.
     */
    void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty FILE extra, so listeners cannot tell which item failed.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder that holds this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * forCurrentFile is true when the result is tagged with the cache file that is current now. A
     * result without that tag is only handled if the current map already has an entry for the URI,
     * or, for CANCELLED and ERROR, if the URI is still pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUDIO_CACHE_FILENAME");
            // The comparison uses currentFile at the time the broadcast arrives, not the time the
            // download started.
            final boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(currentFile);
            if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI");
                // A DOWNLOADING report also marks the URI as pending, so a download started for a
                // key in this map is counted as pending even if it was not started here. The
                // counter is not changed.
                if (uri != null && uri.length() > 0 && (forCurrentFile || cacheMap.hasEntry(uri))) {
                    final String toPath = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    final Intent downloading = new Intent();
                    downloading.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory("android.intent.category.DEFAULT");
                    downloading.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI", uri);
                    downloading.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Trace: with the current tag, the download is own. Without the tag but with
                    // an entry and a pending mark, it becomes own below. With an entry but no
                    // pending mark, it stays foreign and the counter is left alone.
                    boolean ownDownload = false;
                    if (forCurrentFile || cacheMap.hasEntry(uri)) {
                        ownDownload = forCurrentFile;
                        final String toPath = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is fired only when AUTOPLAY is set;
                        // CanceledException, thrown if its target was cancelled, is swallowed.
                        if (intent.getBooleanExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        if (forCurrentFile || isPending(uri)) {
                            ownDownload = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast before the counter is updated, so listeners hear
                        // of it before any save that the last download triggers.
                        broadcastDownloaded(uri, toPath);
                        // Example: with two own downloads, the first result brings the counter to
                        // 1 and nothing else happens; the second brings it to 0, saves if changed
                        // and removes the notification.
                        if (ownDownload && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // For a download tagged with another cache file, the updater also records it
                    // there, even when this map had an entry and was updated above. An empty tag
                    // records nothing.
                    if (!forCurrentFile) {
                        final String toPath = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TO_PATH");
                        // The download belongs to another cache file: let the updater record it there
                        if (cacheFileName != null && cacheFileName.length() > 0) {
                            if (cacheFileName != null && cacheFileName.length() > 0) {
                                if (uri != null && uri.length() > 0) {
                                    if (toPath != null && toPath.length() > 0) {
                                        // All original extras are copied, including AUTOPLAY and
                                        // its PendingIntent, and then the cache file name, KEY and
                                        // PATH are set for AudioCacheUpdater. Its results return
                                        // to AudioCacheUpdaterReceiver.
                                        Intent updaterIntent = new Intent("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                        if (intent != null)
                                            updaterIntent.putExtras(intent.getExtras());
                                        updaterIntent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                        updaterIntent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.KEY", uri);
                                        updaterIntent.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.PATH", toPath);
                                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                    }
                                }
                            }
                        }
                        return;
                    }
                }
            }
            else {
                if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    final String uri = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && (forCurrentFile || cacheMap.hasEntry(uri))) {
                        final long progressBytes = intent.getLongExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.TO_PATH");
                        // Show only the file name part of the target path
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            // Example: "/data/cache/x.mp3" shows as "x.mp3". A path with a
                            // backslash instead is cut after the last one, and a path with no
                            // separator is shown whole.
                            int beginIndex = fileName.lastIndexOf('/');
                            if (beginIndex < 0) {
                                beginIndex = toPath.lastIndexOf('\\');
                            }
                            if (beginIndex >= 0) {
                                fileName = toPath.substring(beginIndex + 1);
                            }
                        }
                        final Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Re-posting under the foreground id replaces the current notification
                        // instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                    return;
                }
                if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    final String uri = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI");
                    // Also accepted when the URI is only pending, for example after a switch to a
                    // map that has no entry for it.
                    if (uri != null && uri.length() > 0 && (forCurrentFile || cacheMap.hasEntry(uri) || isPending(uri))) {
                        // A cancelled download stays in the map with status CANCELLED, and its
                        // pending mark and counter are released, also after a switch of file.
                        if (forCurrentFile || cacheMap.hasEntry(uri)) {
                            cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        }
                        if (forCurrentFile || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Example: two downloads active and one cancelled leaves 1 and does
                            // nothing more; when the other then fails, the count reaches 0, the
                            // map is saved if changed and the notification is removed.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    return;
                }
                if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.FileDownloader.broadcast.ERROR".equals(action)) {
                    final String uri = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && (forCurrentFile || cacheMap.hasEntry(uri) || isPending(uri))) {
                        // The ERROR status is written only to a map that is current or has the
                        // entry; a URI that is only pending still gets the broadcast and the
                        // release.
                        if (forCurrentFile || cacheMap.hasEntry(uri)) {
                            cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        }
                        final String errorMessage = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on with the URI. Without a message,
                        // only the bare error broadcast with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent error = new Intent();
                            error.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.ERROR");
                            error.addCategory("android.intent.category.DEFAULT");
                            error.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.ERROR_MESSAGE", errorMessage);
                            error.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILE", uri);
                            broadcastManager.sendBroadcast(error);
                        }
                        else {
                            broadcastError();
                        }
                        if (forCurrentFile || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts a result only for the name in savingFile and drops any other. Each of the three
     * outcomes clears savingFile, which lets the same file be saved again, and then starts a
     * queued nextFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // savedAt takes the time the save started, not when SAVED arrives. A save
                    // started at 1000, a change at 1500 and SAVED at 2000 leave hasChanged true.
                    savedAt = savingAt;
                    final Intent saved = new Intent();
                    saved.setAction("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    // The queued load starts only after the save has ended, whatever the outcome.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save leaves savedAt unchanged, so hasChanged stays true and the
                    // next settle or onDestroy saves again.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // As with a cancel, savedAt is unchanged, so the map still counts as changed.
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: a regular load of currentFile, and a MERGE_AND_DELETE load that
     * folds another file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge of the current file into itself is skipped, and so is a file
                        // with no map registered under its name.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            final AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // The map loaded from the other file takes this service's
                                    // listeners before it becomes current.
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        // Entries of the current map are merged into the loaded
                                        // map, which then becomes current and is registered under
                                        // currentFile. The old file's items now live under the
                                        // current name.
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    putCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                }
                                // The old cache file lives in the app's private files directory.
                                // It is deleted in the background, and the delete result is
                                // ignored.
                                final File mergedFile = AudioCacheService.this.getFileStreamPath(fileName);
                                final String absolutePath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(new String[] { absolutePath });
                                }
                                // Marking the name not found makes later mergeAndDelete calls for
                                // it do nothing.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    // The registry entry under the old name is dropped; the map
                                    // itself stays registered under currentFile.
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The stamp makes hasChanged true, so the next save writes the merged
                            // map.
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFile)) {
                        // With merge on, the loaded map found in the registry takes in the entries
                        // made in the placeholder map while the load ran.
                        changeCurrentFile(fileName, true);
                        if (fileName.equals(nextFile)) {
                            nextFile = "";
                        }
                        AudioCacheService.this.changedAt = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clearing loadingFile lets the same file be loaded again.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
            else if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME");
                // Only a cancel of the load in flight is reported; other names are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME");
                // In merge mode a missing file is only recorded, so it is not tried again. In
                // regular mode it is reported as an error if it was the load in flight.
                if (intent.getBooleanExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else {
                if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    final String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.FILENAME");
                    // Errors from merge loads are silent; only the regular load in flight reports
                    // one.
                    if (!intent.getBooleanExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater after it has recorded a download into a cache file
     * that is not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.PATH");
                    // Fires the autoplay PendingIntent copied from the downloader's extras, if
                    // AUTOPLAY is set.
                    if (intent.getBooleanExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A pending key releases its mark and one count before the settle check. A
                    // non-pending key only gets the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.KEY");
                // A cancel or error from the updater matters only for a pending key, and sends no
                // broadcast. It just releases the mark and one count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.extra.KEY");
                // Handled the same way as CANCELLED above: release the pending mark, take one off
                // the counter, and save and leave the foreground when it reaches zero.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
