/*
 * Holds one track's data in final fields; duration alone can change, and it is filled in after
 * construction.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

/**
 * One track of a playlist. path is its local audio file; duration is read from that file's
 * metadata with the track info.
 */
final class AudioItem {
    final String title;
    final String fileName;
    final String description;
    final String trackType;
    final String path;
    /**
     * Not set by the constructor, so it is null until the metadata has been read.
     */
    String duration;

    AudioItem(String title, String fileName, String description, String trackType, String path) {
        this.title = title;
        this.fileName = fileName;
        this.description = description;
        this.trackType = trackType;
        this.path = path;
    }
}
