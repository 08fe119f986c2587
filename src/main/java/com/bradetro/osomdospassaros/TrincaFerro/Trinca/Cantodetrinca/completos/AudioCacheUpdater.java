/*
 * Runs on the IntentService worker thread, one request at a time. It looks up the cache map
 * registered in AudioCacheService under the file name; only when none is registered and the file
 * exists in app-private storage does it load the map with AudioCacheLoader and register it. It
 * then marks the entry, writes the whole map back through AudioCacheSaver, and ends with a local
 * broadcast whose action ends in the result word.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME, which is not the current one, that KEY was
 * downloaded to PATH: in its registered map, or else in the map read from the file, which is then
 * registered. Answers SAVED once the file is written, CANCELLED when there is neither map nor
 * file, ERROR when reading or writing fails; each answer carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it enters the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the base class queues the intent, so every start enters the foreground; 2
        // is the notification id.
        startForeground(2, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        // Stays CANCELLED unless a map is found or loaded; an exception from any step below turns
        // it into ERROR.
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // getFileStreamPath points into app-private storage; with no file there, nothing is
            // loaded and the result remains CANCELLED.
            if (map == null && getFileStreamPath(fileName).exists()) {
                map = AudioCacheLoader.load(this, fileName);
                AudioCacheService.putCacheMap(fileName, map);
            }
            if (map != null) {
                // Only the file's name is stored, not its directory: for PATH /a/b/song.mp3 the
                // entry gets song.mp3. A missing PATH extra makes new File throw, which gives
                // ERROR.
                map.markDownloaded(intent.getStringExtra(PREFIX + "extra.KEY"), new File(intent.getStringExtra(PREFIX + "extra.PATH")).getName());
                AudioCacheSaver.save(this, fileName, map);
                result = "SAVED";
            }
        }
        catch (Exception e) {
            result = "ERROR";
        }
        // The result word is appended to the action, so a receiver can filter for SAVED, CANCELLED
        // or ERROR alone.
        Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
