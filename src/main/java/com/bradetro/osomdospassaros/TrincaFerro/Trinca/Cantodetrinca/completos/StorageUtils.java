/*
 * A static-only helper; the private constructor prevents instances.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.os.Environment;

/**
 * The audio files live on external storage (AudioCacheMap.getDirectory).
 */
final class StorageUtils {
    private StorageUtils() {
    }

    static boolean isStorageAvailable() {
        // True only when external storage is mounted for reading and writing; read-only media
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
