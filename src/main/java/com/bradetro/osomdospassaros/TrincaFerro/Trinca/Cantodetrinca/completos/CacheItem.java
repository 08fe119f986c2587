/*
 * Pairs a file name with a download flag, a Status and a progress number. All fields are final and
 * are set only through the package-private constructor or empty().
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * One entry of an AudioCacheMap: the cached file's name in the map's directory, whether the
 * download finished, and the last status. Items are immutable; the map replaces them.
 */
public final class CacheItem {
    /** READY means idle: nothing is in flight for the entry. */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String fileName;
    /**
     * Kept apart from status, so an entry can be downloaded while its status is, say, READY again.
     */
    public final boolean downloaded;
    public final Status status;
    public final int progress;

    CacheItem(String fileName, boolean downloaded, Status status, int progress) {
        this.fileName = fileName;
        this.downloaded = downloaded;
        this.status = status;
        this.progress = progress;
    }

    /**
     * An entry with no file yet: empty name, not downloaded, READY and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem("", false, Status.READY, 0);
    }
}
