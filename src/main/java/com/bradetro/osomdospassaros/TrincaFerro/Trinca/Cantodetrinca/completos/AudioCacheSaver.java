/*
 * Handles save requests one at a time on the IntentService worker thread. Each writes the
 * in-memory map for a file name to disk and reports the outcome by local broadcast. The service
 * stays in the foreground, under a download notification, while it runs.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app-private
 * file of that name, and answers SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it enters the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super. The system ends an app whose service, started with
        // startForegroundService, does not call startForeground in time. Id 1 is shared by every
        // request.
        startForeground(1, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** On the channel AudioCacheService creates. */
    static Notification notification(Context context) {
        // Only a small icon is set. Posting to a channel that does not exist fails on Android 8
        // and later, so "audio_cache" must be created first.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build();
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's contents rather than appending to them.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // writeTo holds the map's lock only while building JSON, so the main thread can keep
        // changing the map during the disk write.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                // answered with ERROR
            }
        }
        // Unlike the loader's answer, only FILENAME is copied back, not the other request extras.
        Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
