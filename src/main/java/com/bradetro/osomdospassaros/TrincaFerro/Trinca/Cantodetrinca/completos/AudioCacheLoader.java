/*
 * Background reader for cache map files: each intent names one file, and the map read from it is
 * registered with AudioCacheService. The outcome goes back as a local broadcast, which is
 * delivered to receivers on the main thread. Requests run one at a time on the service's worker
 * thread.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file FILENAME and registers its map under that name
 * (AudioCacheService.putCacheMap) before answering LOADED; a missing file answers FILE_NOT_FOUND
 * and an unreadable one ERROR. Every answer carries the request's extras, MERGE_AND_DELETE too.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        // try-with-resources closes the stream whether readFrom returns or throws.
        try (InputStream in = context.openFileInput(fileName)) {
            return AudioCacheMap.readFrom(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(fileName, load(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (Exception e) {
            result = "ERROR";
        }
        // Example: a missing file sends the action
        // "...completos.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // The answer keeps FILENAME, so a receiver can match it to its request.
        done.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
