/*
 * Holds playlist data that is stored by Java serialization, plus two helpers. PlaylistLoader reads
 * a saved file into memory in load and decodes it in getPlaylist, or writes its given playlist in
 * save. A CANCELLED state set from elsewhere makes load stop at the next buffer. PlaylistExpander
 * is itself a Playlist: addTracks appends tracks, and build returns the expander, or null once it
 * has been cancelled. Both track their progress with LoaderState.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A playlist: its tracks are the four parallel arrays files, titles, descriptions and trackTypes.
 * The other fields are copied by the managers from a loaded playlist to its expander.
 */
public class Playlist implements Serializable {
    /**
     * Changing this value makes playlist files saved earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String name;
    public String source;
    /**
     * Index i of files, titles, descriptions and trackTypes describes one track, so the four
     * arrays are changed together.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String version;
    public String language;
    public String coverImage;
    public String image;
    public String options;
    public String basePath;
    public String album;
    public String link;
    public String albumArtUrl;
    public String type;
    public String details;
    public String copyright;
    public String artworkUrl;
    public String sourceUrl;
    public String notes;
    public String creator;
    public String annotation;
    public String info;
    public String albumId;
    public String folderPath;
    public String folderName;
    public String mediaPath;
    public String mediaType;
    public String ownerId;
    public String trackType;
    public String[] tags;
    public boolean shuffle;
    public boolean repeat;
    public int currentIndex;
    public long currentPosition;
    public long createdAt;
    public int order;
    public int mode;

    /**
     * Only id and title are set; the arrays stay null until filled, and append treats null as
     * empty.
     */
    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file from app-private storage (load, then getPlaylist) or writes one
     * (save). A cancel sets state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set from another thread is seen by the loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public volatile long timestamp;
        private final Playlist playlist;
        /**
         * The raw file bytes, kept from load until getPlaylist decodes them; null until a load
         * completes.
         */
        private byte[] data;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. timestamp is the file's save time.
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader that is already cancelled reads nothing, so data stays null and getPlaylist
            // will throw.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            // Used only for lastModified after the read; both this and openFileInput refer to the
            // app's private files directory.
            File file = context.getFileStreamPath(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel in the middle of the read returns without error and leaves data
                    // null, so the partial bytes are dropped and state stays CANCELLED.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    out.write(buffer, 0, count);
                }
            }
            catch (IOException e) {
                // Set to FAILED before the exception propagates; a missing file also ends up here.
                state = LoaderState.FAILED;
                throw e;
            }
            // timestamp and data are set only after the whole file has been read.
            timestamp = file.lastModified();
            data = out.toByteArray();
            // A cancel that comes after the last buffer leaves state CANCELLED even though data is
            // already set.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            // Throws unless a load has completed.
            if (data == null) {
                throw new IOException("no playlist read");
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                return (Playlist) in.readObject();
            }
            catch (ClassNotFoundException | ClassCastException e) {
                // Wrapped so callers handle only IOException; a file that holds some other
                // serialized object ends in ClassCastException and then in IOException.
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // save ignores CANCELLED and always writes; a loader built without a playlist writes a
            // serialized null.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                out.writeObject(playlist);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Reached only after try-with-resources has closed the stream, so a failing close also
            // ends in FAILED.
            state = LoaderState.FINISHED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds the expanded playlist: the tracks given to addTracks follow those copied in.
     */
    public static class PlaylistExpander extends Playlist {
        private static final long serialVersionUID = 1L;

        /**
         * transient, so a deserialized expander has null here and none of the is checks returns
         * true; build still marks it FINISHED.
         */
        private transient volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING. Tracks are appended even to a
            // cancelled expander, whose state stays as it is.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        private static String[] append(String[] first, String[] second) {
            if (first == null) {
                // A null side returns the other array itself, not a copy, so the playlist then
                // shares that array; two nulls give null.
                return second;
            }
            if (second == null) {
                return first;
            }
            // For example, a first array of length 2 and a second of length 3 give length 5, with
            // the second array at indices 2 to 4.
            String[] all = new String[first.length + second.length];
            System.arraycopy(first, 0, all, 0, first.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }

        public Playlist build() {
            // A cancelled expander returns null and stays CANCELLED; otherwise the same object is
            // returned, even when addTracks was never called.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.LoaderState.FINISHED;
            return this;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
