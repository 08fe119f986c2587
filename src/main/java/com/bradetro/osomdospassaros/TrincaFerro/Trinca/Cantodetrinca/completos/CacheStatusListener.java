/*
 * Lets a caller change one entry, found by its key, without touching the map itself;
 * StatusCallback goes the other way and is told when an entry's status changes.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * What a holder of a cache map offers to change its entries.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void updateProgress(String key, int progress);

    void updateStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean downloaded);
}
