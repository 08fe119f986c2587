/*
 * Holds per-URL download state for one cache file. Each setter replaces an entry's whole CacheItem
 * instead of changing it, so a reader always gets one coherent entry. Entries keep first-insertion
 * order: writeTo preserves it in the JSON array and readFrom restores it. newFileName and getPath
 * resolve names against one shared directory, and merge folds a newer map into this one.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by URL. Each setter creates a missing entry. The saver,
 * loader and updater use a map on their worker threads while the service changes it on the main
 * thread, so the entries are only touched under the map's lock; listeners are called outside it.
 * A cache file holds the map as JSON: {"items":[{"key", "fileName", "downloaded", "status",
 * "progress"}, ...]}.
 */
public class AudioCacheMap {
    /**
     * Reports a file removal for a key, with its path and whether the deletion succeeded.
     */
    interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** Shared and never changed. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /** Directory of the audio files; null means "audio_cache" on external storage. */
    static volatile String directory;

    /**
     * Volatile so a listener set on one thread is seen by workers without taking the map's lock.
     */
    volatile FileDeleteListener deleteListener;
    /**
     * setStatus copies it into a local first, so a concurrent clear between the null check and the
     * call cannot cause a null call.
     */
    volatile CacheStatusListener.StatusCallback statusListener;
    /**
     * LinkedHashMap keeps first-insertion order. Putting an existing key replaces its value but
     * keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock. A missing key yields CacheItem.empty(), so lookups never return
     * null and setters build new entries on it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        // Only progress changes; file name, downloaded flag and status carry over.
        items.put(key, new CacheItem(item.fileName, item.downloaded, item.status, progress));
    }

    /** Tells the status listener of every change. */
    void setStatus(String key, CacheItem.Status status) {
        // Only the update is locked. The listener runs after release, so a listener that calls
        // back into this map cannot deadlock with another thread.
        synchronized (this) {
            CacheItem item = item(key);
            items.put(key, new CacheItem(item.fileName, item.downloaded, status, item.progress));
        }
        CacheStatusListener.StatusCallback listener = statusListener;
        if (listener != null) {
            // Fires on every call, even when the status did not change.
            listener.onStatusChanged(key, status);
        }
    }

    synchronized CacheItem.Status getStatus(String key) {
        return item(key).status;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        items.put(key, new CacheItem(item.fileName, downloaded, item.status, item.progress));
    }

    /**
     * Records a finished download in a map that is not current, without telling the listener that
     * the map may still carry.
     */
    synchronized void markDownloaded(String key, String fileName) {
        // File name, downloaded and DOWNLOADED status are set in one step, and only the old
        // progress survives.
        items.put(key, new CacheItem(fileName, true, CacheItem.Status.DOWNLOADED, item(key).progress));
    }

    synchronized boolean isDownloaded(String key) {
        return item(key).downloaded;
    }

    /**
     * Unlike the getters, this tells a real entry apart from the empty default.
     */
    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        return item(key);
    }

    /** The entry's file in getDirectory(), or "" while it has no file name. */
    synchronized String getPath(String key) {
        String fileName = item(key).fileName;
        // Example: file name "42_a.mp3" with no directory set gives the external storage path
        // followed by "/audio_cache/42_a.mp3".
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    String getDirectory() {
        String dir = directory;
        // The static field is read once, so a concurrent change cannot mix two directories within
        // one call.
        return dir != null ? dir : new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * "<millis>_<last path segment>", with the time moved on until neither a file nor an entry
     * has the name.
     */
    synchronized String newFileName(String key) {
        // Example: a key ending in "/My Song.mp3" gives "My_Song.mp3". A key with no path segment
        // gives an empty name, so the result is just "<millis>_".
        String segment = Uri.parse(key).getLastPathSegment();
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        long stamp = System.currentTimeMillis();
        // Each clash moves the stamp on by one. Under the lock, two calls on this map are
        // serialised, but a name only counts as taken once an entry stores it or a file exists.
        while (isTaken(stamp + "_" + name)) {
            stamp++;
        }
        return stamp + "_" + name;
    }

    /**
     * Callers must hold the lock. It scans every entry before checking the disk.
     */
    private boolean isTaken(String fileName) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), fileName).exists();
    }

    synchronized void setFileName(String key, String fileName) {
        CacheItem item = item(key);
        items.put(key, new CacheItem(fileName, item.downloaded, item.status, item.progress));
    }

    /** other holds the newer state: its entries replace those of this map. */
    void merge(AudioCacheMap other) {
        // other is copied under its own lock and applied under this one, so the two locks are
        // never held together. Two maps merging into each other therefore cannot deadlock.
        Map<String, CacheItem> newer;
        synchronized (other) {
            newer = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Keys only in this map stay. Shared keys take other's item but keep their place, and
            // new keys are appended at the end.
            items.putAll(newer);
        }
    }

    void writeTo(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // JSON is built under the lock, but the bytes are written after release, so slow output
        // does not hold up the other threads.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("status", item.status.name()).put("progress", item.progress));
            }
        }
        // UTF-8 here matches the decoding in readFrom.
        out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A transfer never outlives the process, so QUEUED and DOWNLOADING are read as READY. */
    static AudioCacheMap readFrom(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads to end of stream first, because JSONObject needs the whole text.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // valueOf throws on an unknown name, so one bad status fails the whole read.
            CacheItem.Status status = CacheItem.Status.valueOf(entry.getString("status"));
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                status = CacheItem.Status.READY;
            }
            // Filled without the lock, since no other thread can see this map yet. A repeated key
            // keeps its last entry.
            map.items.put(entry.getString("key"), new CacheItem(entry.getString("fileName"), entry.getBoolean("downloaded"), status, entry.getInt("progress")));
        }
        return map;
    }
}
